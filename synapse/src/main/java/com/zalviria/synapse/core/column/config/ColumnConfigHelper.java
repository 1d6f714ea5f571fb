/*
 * Builds the HTML for the column configuration popup. getColumnConfigPopupHtml asks
 * getConfigurableFields for the fields a user may pick, removes the ids the caller wants hidden,
 * and passes that map, the user's current configuration and the i18n helper to a Velocity
 * template. The pickable set is the user's navigable standard Jira fields from a fixed list of
 * eight ids, followed by any column of the default configuration not already present. A
 * LinkedHashMap keeps that insertion order, so the template lists standard fields first.
 */
package com.zalviria.synapse.core.column.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.app.FieldMethodizer;

public class ColumnConfigHelper {
	
	private final static Logger log = Logger.getLogger(ColumnConfigHelper.class);
	
	/**
     * The configuration popup view.
     */
    private static String COLUMN_CONFIG_POPUP = "/core/templates/web/column/config/column-config.vm";
    
    /**
     * Renders the popup for one component; componentId is passed into the template unchanged, and
     * excludeIds may be null or empty, in which case nothing is removed.
     */
    public static String getColumnConfigPopupHtml(String componentId, ApplicationUser user, ColumnConfigOutputBean columnConfigOutputBean, ColumnConfigOutputBean defaultColumnConfigOutputBean, List<String> excludeIds, I18nHelper i18nHelper) {
    	
		// Starting from the default Velocity params keeps the standard context entries available
		// to the template alongside the ones added below.
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("componentId", componentId);        		
		
        Map<String,ConfigurableField> mapConfigFields = getConfigurableFields(user, defaultColumnConfigOutputBean);
        // Exclusion runs after the default columns are merged, so an excluded id is dropped even
        // when it only came from the default configuration.
        if(excludeIds != null && excludeIds.size() > 0) {
        	for(String fieldId : excludeIds) {
        		mapConfigFields.remove(fieldId);
        	}
        }
        velocityParams.put("configurableFields", mapConfigFields);
        velocityParams.put("columnConfigOutputBean", columnConfigOutputBean);
        
        // FieldMethodizer lets the template refer to the public static constants of
        // ColumnConfigOutputBean, such as FIELD_TYPE_JIRA, by name.
        velocityParams.put("ColumnConfigOutputBeanClass", new FieldMethodizer(ColumnConfigOutputBean.class.getName()));
        
        velocityParams.put("i18n", i18nHelper);
        
        final VelocityManager vm = ComponentAccessor.getVelocityManager();
        // Renders the template with the collected params and returns the resulting markup as a
        // string.
        return vm.getEncodedBody("", COLUMN_CONFIG_POPUP, null, velocityParams);
    }
    
    /**
     * Returns field id to ConfigurableField, standard Jira fields first, then
     * default-configuration columns; a failed field lookup yields whatever was collected before
     * it.
     */
    public static Map<String,ConfigurableField> getConfigurableFields(ApplicationUser user,  ColumnConfigOutputBean defaultColumnConfigOutputBean) {
    	
    	Map<String,ConfigurableField> configurableFields = new LinkedHashMap<String,ConfigurableField>();
    	
    	FieldManager fieldManager = ComponentAccessor.getFieldManager();    	
        
        try {
			
        	// The set is limited to fields the given user can navigate, so a standard field hidden
        	// from this user is never offered.
        	Set<NavigableField> allNavigableFields = fieldManager.getAvailableNavigableFieldsWithScope(user);
            if(allNavigableFields != null && allNavigableFields.size() > 0) {
            	for (final NavigableField field : allNavigableFields) {
            		// Only these eight standard ids are turned into configurable fields; every
            		// other navigable field reaches the empty default and is ignored.
            		switch (field.getId()) {
            			case IssueFieldConstants.STATUS:
            			case IssueFieldConstants.ISSUE_TYPE:
            			case IssueFieldConstants.ASSIGNEE:
            			case IssueFieldConstants.PRIORITY:
            			case IssueFieldConstants.ISSUE_KEY:
            			case IssueFieldConstants.SUMMARY:
            			case IssueFieldConstants.COMPONENTS:
            			case IssueFieldConstants.LABELS:
            				ConfigurableField configurableField = new ConfigurableField();
        					configurableField.setFieldId(field.getId());
        					configurableField.setFieldName(field.getName());
        					configurableField.setType(ColumnConfigOutputBean.FIELD_TYPE_JIRA);
        					configurableFields.put(field.getId(), configurableField);
            			// Reaching the empty default after a put has no further effect.
            			default:
            		}
            	}
            }
            // Adds default columns such as custom or synapse ones; e.g. a default layout of status
            // plus a custom field adds only the custom field here, because status was already put
            // above.
            if(defaultColumnConfigOutputBean != null) {
            	Collection<ColumnOutputBean> columns = defaultColumnConfigOutputBean.getColumns();
            	if(columns != null && columns.size() > 0) {
            		for(ColumnOutputBean columnOutputBean : columns) {
            			// A field already present keeps its name and type from the navigable field
            			// rather than from the default column.
            			if(!configurableFields.keySet().contains(columnOutputBean.getFieldId())) {
            				ConfigurableField configurableField = new ConfigurableField();
            				configurableField.setFieldId(columnOutputBean.getFieldId());
        					configurableField.setFieldName(columnOutputBean.getFieldName());
        					configurableField.setType(columnOutputBean.getType());
        					configurableFields.put(columnOutputBean.getFieldId(), configurableField);
            			}
            			
            		}
            	}
            }
            
        	
		} catch (FieldException e) {
			// A FieldException from the field lookup also skips the default-column step, so an
			// empty map is returned when the lookup itself fails.
			log.debug(e.getMessage(), e);
	    	log.error(e.getMessage());
		}
    	
    	return configurableFields;

    }
}
