/*
 * Read-only view over a stored ColumnConfig record that adds column handling for the UI.
 * getColumns wraps each stored Column in a ColumnOutputBean once, sorts them by order and caches
 * the list; getHeaders walks that cached list, resolves a display name per column type and keys
 * the result by field id. Because both return the same cached bean objects, names set by
 * getHeaders and flags set later by callers show up through getColumns too.
 */
package com.zalviria.synapse.core.column.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.zalviria.synapse.core.ao.Column;
import com.zalviria.synapse.core.ao.ColumnConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColumnConfigOutputBean {
	
	/**
	 * These three type values are matched against each column's type here and in
	 * SynapseIssueBean.getValue.
	 */
	public static final String FIELD_TYPE_JIRA = "jira";
	
	public static final String FIELD_TYPE_CUST = "cust";
	
	public static final String FIELD_TYPE_SYNAPSE = "synapse";
	
	private ColumnConfig columnConfig;	
	
	/**
	 * Cache filled by the first getColumns call that finds stored columns.
	 */
	Collection<ColumnOutputBean> columns;
	
	public ColumnConfigOutputBean(ColumnConfig columnConfig) {
		this.columnConfig = columnConfig;
	}
	
	public Integer getId() {
		return columnConfig.getID();
	}

	public String getCategory() {
		return columnConfig.getCategory();
	}

	public Long getUser(){
		return columnConfig.getUser();
	}
	
	public Long getProject(){
		return columnConfig.getProject();
	}
	
	public String getModuleName(){
		return columnConfig.getModuleName();
	}
	
	public boolean isDefault() {
		return columnConfig.isDefault();
	}
	
	/**
	 * Builds an ordered map of field id to column, setting each column's display name from the
	 * live field where one exists.
	 */
	public Map<String, ColumnOutputBean> getHeaders() {
		CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		FieldManager fieldManager = ComponentAccessor.getFieldManager();
		
		Map<String, ColumnOutputBean> headers = new LinkedHashMap<String, ColumnOutputBean>();
		
		Collection<ColumnOutputBean> headerItems = getColumns();
		
		if(headerItems != null && headerItems.size() > 0) {
			for(ColumnOutputBean headerItemBean:headerItems) {
				switch (headerItemBean.getType()) {
					case FIELD_TYPE_JIRA:
						Field field = fieldManager.getField(headerItemBean.getFieldId());
						// A Jira column whose field no longer resolves is left out of the headers
						// but still appears in getColumns.
						if(field != null) {
							headerItemBean.setName(field.getName());
							headers.put(field.getId(), headerItemBean);
						}
						break;
					case FIELD_TYPE_CUST:
						CustomField custField = customFieldManager.getCustomFieldObject(headerItemBean.getFieldId());
						if(custField != null) {
							headerItemBean.setName(custField.getFieldName());
							headers.put(custField.getId(), headerItemBean);
						}
						break;
					// Synapse columns have no Jira field to look up, so their stored field name
					// becomes the display name.
					case FIELD_TYPE_SYNAPSE:
						headerItemBean.setName(headerItemBean.getFieldName());
						headers.put(headerItemBean.getFieldId(), headerItemBean);
						break;
					// Columns of any other type are left out of the headers.
					default:
						
				}
			}
		}

		return headers;
	}
	
	public Collection<ColumnOutputBean> getColumns() {
		// When the record has no columns the cache stays null, so each call re-reads the record
		// and returns null.
		if(columns == null) {
			Column[] headerItems = columnConfig.getColumns();
			if(headerItems != null && headerItems.length > 0) {
				columns = new ArrayList<ColumnOutputBean>();
				for(Column displayItem : headerItems) {
					columns.add(new ColumnOutputBean(displayItem));
				}
				// The cast holds because the list was just created as an ArrayList; columns with
				// orders 3, 1, 2 end up as 1, 2, 3.
				Collections.sort((List<ColumnOutputBean>)columns, new ColumnOrderComparator());
			}
		}

		return columns;
	}
}
