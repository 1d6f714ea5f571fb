/*
 * Pairs one Jira issue with a column configuration and supplies a value per column for display.
 * getValue dispatches on the column's type: the eight standard Jira fields are read straight from
 * the issue, custom fields return their value for the issue, and synapse-type columns return
 * whatever a caller stored earlier through addValue. Results come wrapped in ValueItemBean with
 * the field id.
 */
package com.zalviria.synapse.core.column.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SynapseIssueBean {

	private final Issue issue;
	
	private final ColumnConfigOutputBean columnConfigOutputBean;
	
	private Collection<ColumnOutputBean> configuredColumns = null;

	/**
	 * Filled only by addValue; getValue looks synapse columns up by field id, so callers must use
	 * the field id as key for the lookup to match.
	 */
	private Map<String, ValueItemBean> valueMap = new HashMap<String, ValueItemBean>();

	public SynapseIssueBean(Issue issue,
			ColumnConfigOutputBean columnConfigOutputBean) {
		this.issue = issue;
		// The configuration must not be null, since its columns are read here.
		this.configuredColumns = columnConfigOutputBean.getColumns();
		this.columnConfigOutputBean = columnConfigOutputBean;
	}

	public ValueItemBean getValue(String fieldType, String fieldId) {
		// With no issue every column gets an empty-string value and no field lookup happens.
		if(issue == null) {
			return new ValueItemBean(fieldId,"");
		}
	
		switch (fieldType) {
		case ColumnConfigOutputBean.FIELD_TYPE_JIRA:
			FieldManager fieldManager = ComponentAccessor.getFieldManager();
			Field field = fieldManager.getField(String.valueOf(fieldId));
			Object value = null;
			if (field != null) {
				// A resolvable Jira field outside these eight ids still yields a ValueItemBean,
				// but with a null value.
				switch (field.getId()) {
				case IssueFieldConstants.STATUS:
					value = issue.getStatus();
					break;
				case IssueFieldConstants.ISSUE_TYPE:
					value = issue.getIssueType();
					break;
				case IssueFieldConstants.ASSIGNEE:
					value = issue.getAssignee();
					break;
				case IssueFieldConstants.PRIORITY:
					value = issue.getPriority();
					break;
				case IssueFieldConstants.ISSUE_KEY:
					value = issue.getKey();
					break;
				case IssueFieldConstants.SUMMARY:
					value = issue.getSummary();
					break;
				case IssueFieldConstants.COMPONENTS:
					value = issue.getComponents();
					break;
				case IssueFieldConstants.LABELS:
					value = issue.getLabels();
					break;
				default:
				}
				return new ValueItemBean(String.valueOf(fieldId), value);
			}
			// An unknown Jira field id leaves the switch and ends in the null return below.
			break;
		case ColumnConfigOutputBean.FIELD_TYPE_CUST:
			CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
			CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
			if(customField != null) {
				return new ValueItemBean(String.valueOf(fieldId), customField.getValue(issue));
			}
			break;
		case ColumnConfigOutputBean.FIELD_TYPE_SYNAPSE:
			// Returns null when nothing was stored under this id.
			return valueMap.get(fieldId);
		default:
		}
		
		// Null signals an unresolved field or an unknown column type.
		return null;
	}
	
	/**
	 * A second call with the same key replaces the earlier value.
	 */
	public void addValue(String key, String fieldId,Object obj) {
		valueMap.put(key,new ValueItemBean(fieldId, obj));
	}

	public ColumnConfigOutputBean getColumnConfigOutputBean() {
		return columnConfigOutputBean;
	}

	public String toString() {
		return issue.getKey();
	}

}
