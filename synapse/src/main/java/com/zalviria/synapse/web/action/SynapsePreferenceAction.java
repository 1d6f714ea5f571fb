/*
 * Manages which fields appear in the "RunDialog" module preference. The preference is kept per
 * user by the logged-in user's key, or application-wide under "Application" when source is
 * "admin". doShow loads the saved field list into runDialogPrefFields. doSave writes the selected
 * and removed field ids through PreferenceService and then reloads the same map.
 * getFilteredJiraFields and getFilteredJiraCustomFields list the candidate fields not yet chosen.
 * Both read runDialogPrefFields, so doShow or doSave has to fill it before either is called.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.CustomDisplayPrefBean;
import com.zalviria.synapse.bean.PreferenceBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.PreferenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import webwork.action.ActionContext;

public class SynapsePreferenceAction  extends JiraWebActionSupport{
	private static final long                     serialVersionUID = 1L;
	private String contextPath;
	private String[] jiraFields;
	private String[] jiraCustomFields;
	private List<String> jiraListFields;
	private List<String> jiraCustomListFields;
	private String selectedJiraFields;
	private String selectedJiraCustomFields;
	private PreferenceService preferenceService;
	private Map<String,CustomDisplayPrefBean> runDialogPrefFields;
	private SynapseConfig synapseConfig;
	/**
	 * Bound by the framework, but doSave reads the "jiraFieldsSelected" request parameter directly
	 * into jiraFields instead of using this field.
	 */
	private String[] jiraFieldsSelected;	
	/**
	 * Ids of fields to drop from the preference. They are passed to the service only when the
	 * request supplied them.
	 */
	private String[] jiraFieldsRemoved;
	/**
	 * The value "admin" switches both loading and saving from the user's own key to the shared
	 * "Application" key.
	 */
	private String source;
	private static final Logger log = Logger.getLogger(SynapsePreferenceAction.class);
	public SynapsePreferenceAction(PreferenceService preferenceService,
			SynapseConfig synapseConfig) {
		super();
		this.preferenceService = preferenceService;
		this.synapseConfig = synapseConfig;
	}

	public String doShow(){
		contextPath = ActionContext.getRequest().getContextPath();
		setRunDialogPrefFields();
		
		return SUCCESS;
		
	}

	/**
	 * Builds an ordered map from field id to preference bean. Saved ids that FieldManager cannot
	 * resolve are dropped: a saved list of a, b and an unknown id yields a map holding only a and
	 * b, in that order. When no preference map exists, runDialogPrefFields is left as it was.
	 */
	private void setRunDialogPrefFields() {
		// Requires a logged-in user, because getKey is called on the result.
		String userPreference = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey();		
		setSource(source);
		if(source!=null && source.equals("admin")){
			userPreference = "Application";
		}
		Map<String,List<CustomDisplayPrefBean>> moduleToFieldPrefMap = synapseConfig.getPreference(userPreference);		
		if(moduleToFieldPrefMap!=null){
			List<CustomDisplayPrefBean> fields = moduleToFieldPrefMap.get("RunDialog");
			// Rebuilt on every call, so after a save the map reflects only what the store returns.
			runDialogPrefFields = new LinkedHashMap<String, CustomDisplayPrefBean>();
			FieldManager fieldManager = ComponentAccessor.getFieldManager();
			if(fields!=null){
				for (CustomDisplayPrefBean prefBean : fields){
					Field field = fieldManager.getField(prefBean.getField());
					if(field!=null){
						// Stores the field's display name on the bean taken from the preference
						// map, so the view can show a name rather than a bare id.
						prefBean.setFieldName(field.getName());
						runDialogPrefFields.put(prefBean.getField(),prefBean);
					}
				}
			}
		}
		
	}

	public String doSave(){
		contextPath = ActionContext.getRequest().getContextPath();
		
		jiraFields = ActionContext.getRequest().getParameterValues("jiraFieldsSelected");
		// When nothing is ticked, an empty list rather than null is handed to the service as the
		// field list.
		List <String> filteredFieldIds = Collections.emptyList();
		if(jiraFields!=null && jiraFields.length>0){
			filteredFieldIds = Arrays.asList(jiraFields);			
		}			
		PreferenceBean preferenceBean = new PreferenceBean();		
		preferenceBean.setFields(filteredFieldIds);
		preferenceBean.setModule("RunDialog");
		String userPreference = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey();
		if(source!=null && source.equals("admin")){
			userPreference = "Application";
		}
		preferenceBean.setUserName(userPreference);
		if(jiraFieldsRemoved!=null)
		    preferenceBean.setFieldsToRemove(Arrays.asList(jiraFieldsRemoved));
		try {
            preferenceService.savePreference(preferenceBean);
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(),e);
        }		
		// Reloads from storage so the page shows what was actually stored, not only what was
		// submitted.
		setRunDialogPrefFields();
		
		return SUCCESS;
		
	}
	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String[] getJiraFields() {
		return jiraFields;
	}

	public void setJiraFields(String[] jiraFields) {
		this.jiraFields = jiraFields;
	}

	public String[] getJiraCustomFields() {
		return jiraCustomFields;
	}

	public void setJiraCustomFields(String[] jiraCustomFields) {
		this.jiraCustomFields = jiraCustomFields;
	}

	public List<String> getJiraListFields() {
		return jiraListFields;
	}

	public void setJiraListFields(List<String> jiraListFields) {
		this.jiraListFields = jiraListFields;
	}

	public List<String> getJiraCustomListFields() {
		return jiraCustomListFields;
	}

	public void setJiraCustomListFields(List<String> jiraCustomListFields) {
		this.jiraCustomListFields = jiraCustomListFields;
	}

	@SuppressWarnings("unchecked")
	public Set<NavigableField> getFilteredJiraFields(){
		Set<NavigableField> filteredFields;
		try {
			FieldManager fieldManager = ComponentAccessor.getFieldManager();
			Set<NavigableField> allJiraFields = fieldManager.getAvailableNavigableFields(getLoggedInUser());
			
			filteredFields = new HashSet<NavigableField>();
			for (NavigableField field : allJiraFields) {
				if(!fieldManager.isCustomField(field)
						&& !runDialogPrefFields.containsKey(field.getId())){
					String cssClass = field.getColumnCssClass();
					// Skip the environment field
					if(cssClass.equalsIgnoreCase("environment")){
						continue;
					}
					filteredFields.add(field);
				}
			}
			filteredFields.addAll(getFilteredJiraCustomFields());
			return filteredFields;
		} catch (FieldException e) {
			log.debug(e.getMessage(),e);
			log.error(e.getMessage());
		}
		
		return null;
	}

	/**
	 * Return available Jira custom fields minus excluded/selected ones.
	 * @return the filtered custom fields, or null on error
	 */
	public List<NavigableField> getFilteredJiraCustomFields() {
		List<NavigableField> filteredFields;
		try {
			CustomFieldManager fieldManager = ComponentAccessor.getCustomFieldManager();
			List<CustomField> allJiraCustFields = fieldManager.getCustomFieldObjects();
			filteredFields = new ArrayList<NavigableField>();
			for (CustomField customField : allJiraCustFields) {
				if(customField!=null){					
					CustomFieldType cfType = customField.getCustomFieldType();
					// Keeps only custom fields whose type key starts with the built-in type prefix
					// and that are not already selected. A field of a type supplied by another
					// plugin is left out whatever its id.
					if(cfType.getKey().startsWith("com.atlassian.jira.plugin.system.customfieldtypes") && !runDialogPrefFields.containsKey(customField.getId())){
						// Text area and cascading select fields are excluded
						if( cfType instanceof TextAreaCFType || cfType instanceof CascadingSelectCFType ){
							continue;
						}
						filteredFields.add(customField);
					}
				}
			}
			return filteredFields;
		} catch (Exception e) {
			log.debug(e.getMessage(),e);
			log.error(e.getMessage());
		}
		
		return null;
	}

	public Map<String, CustomDisplayPrefBean> getRunDialogPrefFields() {
		return runDialogPrefFields;
	}

	public void setRunDialogPrefFields(Map<String, CustomDisplayPrefBean> runDialogInitSelectedFields) {
		this.runDialogPrefFields = runDialogInitSelectedFields;
	}

	public String[] getJiraFieldsSelected() {
		return jiraFieldsSelected;
	}

	public void setJiraFieldsSelected(String[] jiraFieldsSelected) {
		this.jiraFieldsSelected = jiraFieldsSelected;
	}

	public String[] getJiraFieldsRemoved() {
	    return jiraFieldsRemoved;
	}

	public void setJiraFieldsRemoved(String[] jiraFieldsRemoved) {
	    this.jiraFieldsRemoved = jiraFieldsRemoved;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
