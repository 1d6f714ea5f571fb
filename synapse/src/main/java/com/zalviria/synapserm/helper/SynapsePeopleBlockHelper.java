/*
 * Builds the parameter maps a people-block view uses, either for one Jira issue or for a
 * side-by-side comparison of two issues. Both public methods fill a HashMap with assignee and
 * reporter visibility, an assign-to-me flag, the resolution state and whether the logged-in user
 * is the reporter. They then add the user custom fields found on the view-issue screen, each
 * wrapped in a CustomFieldHelper. In the compare path the left issue drives every flag and the
 * screen lookup, and each helper computes its comparison HTML when it is built. Single-issue
 * helpers render their HTML only when getHtml is called.
 */
package com.zalviria.synapserm.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.util.FieldPredicates;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.Predicate;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.customfields.processor.CustomFieldValueProcessor;
import com.zalviria.synapserm.customfields.processor.CustomFieldValueProcessorFactory;
import com.zalviria.synapserm.jirafields.processor.JiraFieldValueProcessor;
import com.zalviria.synapserm.jirafields.processor.JiraFieldValueProcessoryFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SynapsePeopleBlockHelper {

	private static final Logger log = Logger.getLogger(SynapsePeopleBlockHelper.class);
	/**
	 * Injected services: the permission and issue managers feed showAssignToMe, the visibility
	 * manager feeds isFieldVisible, and i18n is passed to the reporter and assignee compare
	 * processors.
	 */
	private PermissionManager permissionManager;
	private IssueManager issueManager;
	private FieldVisibilityManager fieldVisibilityManager;
	private I18nHelper i18n;
	
	public SynapsePeopleBlockHelper(PermissionManager permissionManager, IssueManager issueManager,
			FieldVisibilityManager fieldVisibilityManager, I18nHelper i18n) {
		this.permissionManager = permissionManager;
		this.issueManager = issueManager;
		this.fieldVisibilityManager = fieldVisibilityManager;
		this.i18n = i18n;
	}
	
	// Function to get people block parameters for a Jira issue.
	public Map<String,Object> getPeopleBlockParameters(Issue issue)
	{
		Map<String,Object> peopleBlockParameters = new HashMap<String,Object>();
		// The user comes from the current authentication context and may be null for an anonymous
		// request, so every flag below that uses it checks for null first.
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();		
		peopleBlockParameters.put("assigneeVisible", this.isAssigneeVisible(issue));
		peopleBlockParameters.put("reporterVisible", this.isReporterVisible(issue));
		peopleBlockParameters.put("showAssignToMe", showAssignToMe(user, issue));
		// True whenever any resolution is set on the issue, whatever its status.
		peopleBlockParameters.put("isResolved", issue.getResolutionObject() != null);		
        String reporterId = issue.getReporterId();
		// True only when the reporter key is non-blank and equals the current user's key; a
		// missing reporter or an anonymous user yields false.
		peopleBlockParameters.put("isCurrentUserReporter", StringUtils.isNotBlank(reporterId) && user != null && reporterId.equals(user.getKey()));
		peopleBlockParameters.put("userCustomFields", createUserFieldHelpers(issue));
		
		return peopleBlockParameters;
	}
	
	// Function to get people block parameters for compared Jira issue.
	public Map<String,Object> getComparedPeopleBlockParameters(Issue leftIssue, Issue rightIssue)
	{
		Map<String, Object> peopleBlockParameters = new HashMap<String,Object>();
		// The factory is built with two null arguments, and processors are looked up by the field
		// ids reporter and assignee; each one produces a CompareJiraFieldBean for the pair of
		// issues.
		JiraFieldValueProcessoryFactory fieldValueProcessoryFactory = new JiraFieldValueProcessoryFactory(null,null);
		JiraFieldValueProcessor jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor("reporter");
		peopleBlockParameters.put("reporter", jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));
		jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor("assignee");
		peopleBlockParameters.put("assignee", jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));
		
		// From here on every flag is computed from the left issue only, so the right issue affects
		// just the reporter, assignee and custom-field comparison entries.
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();		
		peopleBlockParameters.put("assigneeVisible", this.isAssigneeVisible(leftIssue));
		peopleBlockParameters.put("reporterVisible", this.isReporterVisible(leftIssue));
		peopleBlockParameters.put("showAssignToMe", showAssignToMe(user, leftIssue));
		peopleBlockParameters.put("isResolved", leftIssue.getResolutionObject() != null);		
        String reporterId = leftIssue.getReporterId();
		peopleBlockParameters.put("isCurrentUserReporter", StringUtils.isNotBlank(reporterId) && user != null && reporterId.equals(user.getKey()));
		peopleBlockParameters.put("userCustomFields", createCompareUserFieldHelpers(leftIssue, rightIssue));
		
		return peopleBlockParameters;
	}
	
	
	/**
	 * Walks every tab of the screen that the issue's screen scheme assigns to the view-issue
	 * operation, in tab and layout order, and keeps user custom fields that hold a value on this
	 * issue. A field placed on more than one tab is added once per tab.
	 */
	private List<CustomFieldHelper> createUserFieldHelpers(Issue issue)
	{	
		FieldScreenScheme fieldScreenScheme = ComponentAccessor.getIssueTypeScreenSchemeManager().getFieldScreenScheme(issue);
		FieldScreen screen = fieldScreenScheme.getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);
		List<FieldScreenTab> fieldScreenTabs = screen.getTabs();
        List<CustomFieldHelper> userCustomFields = new ArrayList<CustomFieldHelper>();        		
		Predicate<Field> predicate = FieldPredicates.isCustomUserField();
					
		for (FieldScreenTab screenTab : fieldScreenTabs) 
        {
            List<FieldScreenLayoutItem> layoutItems = screenTab.getFieldScreenLayoutItems();

	        for (FieldScreenLayoutItem layoutItem : layoutItems ) 
	          {
	            // The predicate is evaluated here before the instanceof check, so it runs on every
	            // orderable field, system fields included.
	            log.debug("predicate success?? " + predicate.evaluate(layoutItem.getOrderableField()));

	            // The instanceof check guards the CustomField cast in the value lookup below;
	            // system fields are skipped.
	            if (layoutItem.getOrderableField() instanceof CustomField) 
	              { 
		            if (predicate.evaluate(layoutItem.getOrderableField())) 
		              {
		            	Object value = issue.getCustomFieldValue((CustomField)layoutItem.getOrderableField());		            		            	
		            	if (value != null)
		            	{
		            		// The helper keeps only the layout item and issue, and renders HTML
		            		// later when getHtml is called.
		            		userCustomFields.add(new CustomFieldHelper(layoutItem, issue));		               
		            	} 
		              }
	               }
            }
        }

		return userCustomFields;		
	}
	
	/**
	 * Same traversal as createUserFieldHelpers, but driven by the left issue's screen and with no
	 * null-value filter, so a field that is empty on both issues still gets a helper.
	 */
	private List<CustomFieldHelper> createCompareUserFieldHelpers(Issue leftIssue, Issue rightIssue)
	{	
		FieldScreenScheme fieldScreenScheme = ComponentAccessor.getIssueTypeScreenSchemeManager().getFieldScreenScheme(leftIssue);
		FieldScreen screen = fieldScreenScheme.getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);
		List<FieldScreenTab> fieldScreenTabs = screen.getTabs();
        List<CustomFieldHelper> userCustomFields = new ArrayList<CustomFieldHelper>();        		
		Predicate<Field> predicate = FieldPredicates.isCustomUserField();
					
		for (FieldScreenTab screenTab : fieldScreenTabs) 
        {
            List<FieldScreenLayoutItem> layoutItems = screenTab.getFieldScreenLayoutItems();

	        for (FieldScreenLayoutItem layoutItem : layoutItems ) 
	          {
	            log.debug("predicate success?? " + predicate.evaluate(layoutItem.getOrderableField()));

	            if (layoutItem.getOrderableField() instanceof CustomField) 
	              { 
		            if (predicate.evaluate(layoutItem.getOrderableField())) 
		              {
		            	CustomFieldHelper helper = new CustomFieldHelper(layoutItem, leftIssue, rightIssue);
		            		userCustomFields.add(helper);
		              }
	               }
            }
        }

		return userCustomFields;		
	}
	
	/**
	 * Wraps one screen layout item for the view. The two-argument constructor keeps a single issue
	 * for getHtml. The three-argument constructor keeps two issues and immediately fills the left,
	 * right and compared HTML and the change flag. In compare mode the issue field stays null; in
	 * single mode the HTML fields stay null.
	 */
	public class CustomFieldHelper {
	    private final FieldScreenLayoutItem layoutItem;
	    private Issue issue = null;
	    private Issue leftIssue = null;
	    private Issue rightIssue = null;
	    private String leftFieldHtml;
	    private String rightFieldHtml;
	    private String comparedFieldHtml;
	    /**
	     * Stays false when no processor matches the field type, so an unsupported field never
	     * reports a change.
	     */
	    private boolean valueChanged = false;
	    private String fieldName;
	    
	    public CustomFieldHelper(FieldScreenLayoutItem layoutItem, Issue issue){
	        this.layoutItem = layoutItem;	        
	        this.issue= issue;
	    }
	    
	    // For comparing two Jira issues
	    public CustomFieldHelper(FieldScreenLayoutItem layoutItem, Issue leftIssue, Issue rightIssue){
	        this.layoutItem = layoutItem;	        
	        this.leftIssue = leftIssue;
	        this.rightIssue = rightIssue;
	        // Running the comparison from the constructor means it happens once per helper, and
	        // the getters afterwards only read the stored results.
	        getComparedHtml();
	    }
	    
	    /**
	     * Requires a helper built with the single-issue constructor, since it reads this.issue
	     * rather than the left or right issue.
	     */
	    public String getHtml(){  	
	        CustomField cusField = ((CustomField)layoutItem.getOrderableField());
	        Object value = this.issue.getCustomFieldValue(cusField);    	
	        log.debug("Fields to be displayed in the view JIRA screen :" + layoutItem.getOrderableField().getName());
	        log.debug("value : " + value);
	        
	        // The processor lookup uses only the part of the type key after its last colon; for
	        // example a key plugin.key:userpicker becomes userpicker, while a key without a colon
	        // is used whole.
	        String customFieldTypeKey = cusField.getCustomFieldType().getKey();
        	if(cusField.getCustomFieldType().getKey().lastIndexOf(':') != -1)
        	{
        		int index = cusField.getCustomFieldType().getKey().lastIndexOf(':') + 1;
        		customFieldTypeKey = customFieldTypeKey.substring(index);
        	}        	        
        	        	
        	CustomFieldValueProcessorFactory customFieldValueProcessorFactory= new CustomFieldValueProcessorFactory(null,null);
        	CustomFieldValueProcessor customFieldValueProcessor = customFieldValueProcessorFactory.getCustomFieldValueProcessor(customFieldTypeKey);
        	// An empty string is returned when no processor is registered for the shortened type
        	// key.
        	String fieldHtml = "";
        	if (customFieldValueProcessor != null)
        		fieldHtml = customFieldValueProcessor.getViewHtml(this.issue,cusField);
	    
	    return fieldHtml;}
	    
	    /**
	     * Fills the compare fields from the bean that the matching processor returns for the left
	     * and right issues. When no processor matches, the HTML fields and fieldName stay null and
	     * valueChanged stays false.
	     */
	    public void getComparedHtml(){  	
		        CustomField cusField = ((CustomField)layoutItem.getOrderableField());		        
		        log.debug("Fields to be displayed in the view JIRA screen compare :" + layoutItem.getOrderableField().getName());
		        
		        String customFieldTypeKey = cusField.getCustomFieldType().getKey();
	        	if(cusField.getCustomFieldType().getKey().lastIndexOf(':') != -1)
	        	{
	        		int index = cusField.getCustomFieldType().getKey().lastIndexOf(':') + 1;
	        		customFieldTypeKey = customFieldTypeKey.substring(index);
	        	}        	        
	        	        	
	        	CustomFieldValueProcessorFactory customFieldValueProcessorFactory= new CustomFieldValueProcessorFactory(null,null);
	        	CustomFieldValueProcessor customFieldValueProcessor = customFieldValueProcessorFactory.getCustomFieldValueProcessor(customFieldTypeKey);
	        	if (customFieldValueProcessor != null)
	        	{
	        		CompareJiraFieldBean compareJiraFieldBean = customFieldValueProcessor.getComparedBean(leftIssue, rightIssue, cusField);
	        		valueChanged = compareJiraFieldBean.isValueChanged();
	        		setValueChanged(valueChanged);
	        		leftFieldHtml = compareJiraFieldBean.getLeftViewHtml();
	        		setLeftFieldHtml(leftFieldHtml);
	        		rightFieldHtml = compareJiraFieldBean.getRightViewHtml();
	        		setRightFieldHtml(rightFieldHtml);
	        		comparedFieldHtml = compareJiraFieldBean.getComparedViewHtml();
	        		fieldName = cusField.getName();
	        	}	        		
	        	log.debug("&&&&&&&&&&&compare&&&&&&&&&&&&&&&:valueChanged" + valueChanged);
        		log.debug("&&&&&&&&&&&compare&&&&&&&&&&&&&&&:comparedHtml" + comparedFieldHtml);
		    
	    }
	    
	    public Issue getIssue()
	    {
	    	return issue;
	    }
	    
	    public Issue getLeftIssue()
	    {
	    	return leftIssue;
	    }
	    
	    public Issue getRightIssue()
	    {
	    	return rightIssue;
	    }
	    
	    public String getLeftFieldHtml()
	    {
	    	return leftFieldHtml;
	    }
	    
	    public String getRightFieldHtml()
	    {
	    	return rightFieldHtml;
	    }
	    
	    public boolean isValueChanged()
	    {
	    	return valueChanged;
	    }
	    
	    
	    /**
	     * Reads the name from the layout item's field rather than from fieldName, so it returns a
	     * value in both modes.
	     */
	    public String getName() {
	        return layoutItem.getOrderableField().getName();
	    }
	    
	    public void setLeftFieldHtml(String leftFieldHtml)
	    {
	    	this.leftFieldHtml = leftFieldHtml;
	    }
	    
	    public void setRightFieldHtml(String rightFieldHtml)
	    {
	    	this.rightFieldHtml = rightFieldHtml;
	    }
	    
	    public String getComparedFieldHtml()
	    {
	    	return comparedFieldHtml;
	    }
	    
	    public void setComparedFieldHtml(String comparedFieldHtml)
	    {
	    	this.comparedFieldHtml = comparedFieldHtml;
	    }
	    
	    public void setValueChanged(boolean valueChanged)
	    {
	    	this.valueChanged = valueChanged;
	    }
	    
	    public void setFieldName(String fieldName)
	    {
	    	this.fieldName = fieldName;
	    }
	    
	    public String getId() {
		    return layoutItem.getOrderableField().getId();
	    }
		
		/**
		 * Returns the short key of the field type's plugin module descriptor, while
		 * getFieldTypeCompleteKey returns the complete key. Both cast to CustomField, which holds
		 * because the builder methods only create helpers for custom fields.
		 */
		public String getFieldType()
	    {
	    	CustomField customField = ((CustomField)layoutItem.getOrderableField());
		    return customField.getCustomFieldType().getDescriptor().getKey();
	    }		
	    
	    public String getFieldTypeCompleteKey()
	    {
	    	CustomField customField = ((CustomField)layoutItem.getOrderableField());
		    return customField.getCustomFieldType().getDescriptor().getCompleteKey();
	    }
	    	    
	   
	}
	
	/**
	 * True only for a logged-in user who is not already the assignee, holds both the assign-issue
	 * and assignable-user permissions on the issue, and when the issue manager reports the issue
	 * editable. The null check comes first so getKey is never called on null; an unassigned issue
	 * has a null assignee id, so the key comparison counts the user as not assigned.
	 */
	private boolean showAssignToMe(ApplicationUser currentUser, Issue issue)
    {
           return (currentUser != null && !currentUser.getKey().equals(issue.getAssigneeId()) && permissionManager.hasPermission(Permissions.ASSIGN_ISSUE, issue, currentUser)
                      && permissionManager.hasPermission(Permissions.ASSIGNABLE_USER, issue, currentUser) && issueManager.isEditable(issue));
    }
	
	private boolean isAssigneeVisible(Issue issue)
    {
           return isFieldVisible(issue, "assignee");
    }
    private boolean isReporterVisible(Issue issue)
    {
           return isFieldVisible(issue, "reporter");
    }

    /**
     * Visibility comes from the field configuration for the issue's project and issue type, and
     * the result is the negation of isFieldHidden.
     */
    private boolean isFieldVisible(Issue issue, String field)
    {
           return !fieldVisibilityManager.isFieldHidden(issue.getProjectId(), field, issue.getIssueTypeId());
    }
	
	

}
