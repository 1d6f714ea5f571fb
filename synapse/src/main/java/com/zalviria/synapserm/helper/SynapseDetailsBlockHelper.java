/*
 * Builds the maps of named values that issue view templates read to show an issue's details block,
 * and a second map that sets two issues side by side for a compare view. For one issue,
 * getDetailsBlockParameters puts versions, components, security level and labels under fixed keys
 * when the field is visible. It then turns each tab of the issue's view screen into a SimpleTab of
 * SimpleField entries, whose html comes from a custom field value processor. For two issues,
 * getComparedDetailsBlockParameters asks a JiraFieldValueProcessor for a CompareJiraFieldBean per
 * system field and builds CompareSimpleTab and CompareSimpleField entries for custom fields. The
 * date formatter factory and date field format are static, so the most recent constructor or
 * setter call sets them for every instance and for the nested classes that build processor
 * factories from them.
 */
package com.zalviria.synapserm.helper;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.util.FieldPredicates;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.Predicate;
import com.atlassian.jira.util.collect.CollectionBuilder;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.customfields.processor.CustomFieldValueProcessor;
import com.zalviria.synapserm.customfields.processor.CustomFieldValueProcessorFactory;
import com.zalviria.synapserm.jirafields.processor.JiraFieldValueProcessor;
import com.zalviria.synapserm.jirafields.processor.JiraFieldValueProcessoryFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * Helper for obtaining details block parameters for the issue view and the issue compare view,
 * including the custom fields of the view screen tabs.
 */

public class SynapseDetailsBlockHelper
{
    /**
     * Decides per issue whether a system field is hidden; each system field block in both
     * parameter maps is guarded by it.
     */
    private FieldVisibilityManager fieldVisibility;    
    /**
     * Handed to the templates under the labelUtil key next to the labels themselves.
     */
    private LabelUtil labelUtil = null;

    private final static Logger log = org.apache.log4j.Logger.getLogger(SynapseDetailsBlockHelper.class);
    
    /**
     * Static, so the static nested classes can read it without an enclosing helper; every instance
     * shares one value.
     */
    private static DateTimeFormatterFactory dateTimeFormatterFactory;
    private static DateFieldFormat dateFieldFormat;
    /**
     * Passed to each system field processor when compare beans are built.
     */
    private I18nHelper i18n;

    /**
     * @param fieldVisibilityManager any {@link com.atlassian.jira.web.FieldVisibilityManager} implementation.
     * @param searchLinkGenerator not used.
     */
    public SynapseDetailsBlockHelper(
    		FieldVisibilityManager fieldVisibilityManager,
            SearchLinkGenerator searchLinkGenerator,
            LabelUtil labelUtil,
            DateTimeFormatterFactory dateTimeFormatterFactory,
            DateFieldFormat dateFieldFormat, I18nHelper i18n)
    {
    	this.i18n = i18n;
        this.fieldVisibility = fieldVisibilityManager;
        // Writing the static fields here replaces the formatter and date format for every other
        // helper instance as well.
        SynapseDetailsBlockHelper.dateTimeFormatterFactory = dateTimeFormatterFactory;
        SynapseDetailsBlockHelper.dateFieldFormat = dateFieldFormat;
        this.labelUtil = labelUtil;
    }

    /**
     * Builds the single issue map; optional keys such as versions, fixVersions, components and
     * securitylevel are absent rather than empty, so templates must treat a missing key as nothing
     * to show.
     */
    public Map<String, Object> getDetailsBlockParameters(final MutableIssue issue) 
    {
    	log.debug("DetailsBlockParameters view getting ready........");
        final Map<String, Object> detailsBlockParameters = new HashMap<String, Object>();
        
        // True when the issue's project defines at least one version, whether or not this issue
        // uses any; this key is set even when the version fields are hidden.
        detailsBlockParameters.put("projectHasVersions", !ComponentAccessor.getVersionManager().getVersions(issue.getProjectId()).isEmpty());
        // The versions key is only added when the field is visible for this issue and the issue
        // has at least one affected version.
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.AFFECTED_VERSIONS, issue)) 
        {
        	Collection<Version> versions = issue.getAffectedVersions();
            if (versions != null && !versions.isEmpty()) 
            {
                detailsBlockParameters.put("versions", versions);
            }
        }
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.FIX_FOR_VERSIONS, issue)) 
        {
        	Collection<Version> versions = issue.getFixVersions();
            if (versions != null && !versions.isEmpty()) 
            {
                detailsBlockParameters.put("fixVersions", versions);
            }
        }
        
        // Same rule as projectHasVersions: reflects the project's components, not the issue's, and
        // is always set.
        detailsBlockParameters.put("projectHasComponents", !ComponentAccessor.getProjectComponentManager().findAllForProject(issue.getProjectId()).isEmpty());
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.COMPONENTS, issue)) 
        {
        	Collection<ProjectComponent> components = issue.getComponentObjects();
            if (components != null && !components.isEmpty()) 
            {
                detailsBlockParameters.put("components", components);
            }
        }

        // The security level is passed as the raw entity value, and only when the issue has one.
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.SECURITY, issue)) 
        {
        	GenericValue securityLevel = issue.getSecurityLevel();
            if (securityLevel != null) 
            {
                detailsBlockParameters.put("securitylevel", securityLevel);
            }
        }
        

        // Unlike versions and components, labels are added even when the set is empty, together
        // with the helper and the current user the template needs.
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.LABELS, issue)) 
        {
            final Set<Label> labels = issue.getLabels();
            detailsBlockParameters.put("labelUtil", labelUtil);
            detailsBlockParameters.put("labels", labels);
            detailsBlockParameters.put("remoteUser", ComponentAccessor.getJiraAuthenticationContext().getUser());
        }
        
        
        // The view screen is found through the issue's screen scheme, and its tabs decide which
        // custom fields can appear.
        FieldScreenScheme fieldScreenScheme = ComponentAccessor.getIssueTypeScreenSchemeManager().getFieldScreenScheme(issue);
        FieldScreen screen = fieldScreenScheme.getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);
        List<FieldScreenTab> fieldScreenTabs = screen.getTabs();
        
        // Only logs the predicate object; it has no effect on the map.
        log.debug("isStandardViewIssueCustomField() "+ FieldPredicates.isStandardViewIssueCustomField());
        // Custom fields reach the template only through these tabs; system fields come from the
        // keys above.
        detailsBlockParameters.put("tabs", getTabs(fieldScreenTabs, issue));
        
        log.debug("DetailsBlockParameters view getting done........");
        return detailsBlockParameters;
    }
    
    /**
     * Generate a list of tabs for the view screen 
     *
     * @param fieldScreenTabs list of fields screen tabs
     * @return list of tabs for the view screen
     */
    private List<SimpleTab> getTabs(List<FieldScreenTab> fieldScreenTabs, Issue issue)
    {
        // One SimpleTab per screen tab, in the screen's order, kept even when a tab ends up with
        // no fields.
        CollectionBuilder<SimpleTab> tabs = CollectionBuilder.newBuilder();

        for (FieldScreenTab screenTab : fieldScreenTabs)
        {
            tabs.add(new SimpleTab(screenTab, issue));
        }
        log.debug("Tabs of the View screen : "+ tabs);
        return tabs.asList();
    }
    
    /**
     * Compare counterpart of getTabs; the parameter map being filled is handed on to every tab and
     * field.
     */
    private List<CompareSimpleTab> getComparedTabs(List<FieldScreenTab> fieldScreenTabs, Issue leftIssue, Issue rightIssue, Map<String,Object> detailsBlockParameters)
    {
        CollectionBuilder<CompareSimpleTab> tabs = CollectionBuilder.newBuilder();

        for (FieldScreenTab screenTab : fieldScreenTabs)
        {
            tabs.add(new CompareSimpleTab(screenTab, leftIssue, rightIssue, detailsBlockParameters));
        }
        log.debug("Tabs of the View screen : "+ tabs);
        return tabs.asList();
    }

    /**
     * Gets all details block parameters for two issues
     * 
     * @param leftIssue left compare issue
     * @param rightIssue right compare issue
     * @return details already set
     */
	public Map<String, Object> getComparedDetailsBlockParameters(Issue leftIssue, Issue rightIssue) 
	{
		log.debug("Compare DetailsBlockParameters view getting ready........");
		// A new factory is made per call from the shared static formatter and date format; it
		// hands out a processor per system field id.
		JiraFieldValueProcessoryFactory fieldValueProcessoryFactory = new JiraFieldValueProcessoryFactory(dateTimeFormatterFactory, dateFieldFormat);
		Map<String, Object> detailsBlockParameters = new HashMap<String, Object>();
		
		// system fields first
        JiraFieldValueProcessor jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.SUMMARY);
        // Summary, description, issue type, status and resolution are always added, with no
        // visibility check, keyed by their field constants.
        detailsBlockParameters.put(IssueFieldConstants.SUMMARY, jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));

        jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.DESCRIPTION);
        detailsBlockParameters.put(IssueFieldConstants.DESCRIPTION, jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));

        jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.ISSUE_TYPE);
        detailsBlockParameters.put(IssueFieldConstants.ISSUE_TYPE, jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));

        jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.STATUS);
        detailsBlockParameters.put(IssueFieldConstants.STATUS, jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));

        jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.RESOLUTION);
        detailsBlockParameters.put(IssueFieldConstants.RESOLUTION, jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));

        // The processor is fetched before the check, but its bean is only built when the check
        // below passes.
        jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.AFFECTED_VERSIONS);
		detailsBlockParameters.put("projectHasVersions", !ComponentAccessor.getVersionManager().getVersions(leftIssue.getProjectId()).isEmpty());
        // Needs the field visible for the left issue and the left issue's project to have
        // versions; the bean is added even when neither issue has a version.
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.AFFECTED_VERSIONS, leftIssue)
        		&& !ComponentAccessor.getVersionManager().getVersions(leftIssue.getProjectId()).isEmpty()) 
        {
            detailsBlockParameters.put("versions", jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));
        }

        // Visibility here and for security and labels is judged on the left issue only.
        jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.FIX_FOR_VERSIONS);
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.FIX_FOR_VERSIONS, leftIssue)) 
        {
        	detailsBlockParameters.put("fixVersions", jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));
        }
        
        
        // Taken from the left issue's project, so a right issue in another project does not change
        // it.
        detailsBlockParameters.put("projectHasComponents", !ComponentAccessor.getProjectComponentManager().findAllForProject(leftIssue.getProjectId()).isEmpty());
        jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.COMPONENTS);
        // The only field tested against both issues: the bean is added when components are visible
        // for either of them.
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.COMPONENTS, leftIssue) || !fieldVisibility.isFieldHidden(IssueFieldConstants.COMPONENTS, rightIssue)) 
        {
        	detailsBlockParameters.put("components", jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));
        }

        jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.SECURITY);
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.SECURITY, leftIssue)) 
        {
        	detailsBlockParameters.put("securitylevel", jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));
        }

        jiraFieldKey = fieldValueProcessoryFactory.getJiraFieldValueProcessor(IssueFieldConstants.LABELS);
        // As in the single view, labels carry the label helper and current user alongside the
        // compared bean.
        if (!fieldVisibility.isFieldHidden(IssueFieldConstants.LABELS, leftIssue)) 
        {
            detailsBlockParameters.put("labelUtil", labelUtil);
            detailsBlockParameters.put("labels", jiraFieldKey.getCompareJiraFieldBean(leftIssue, rightIssue, i18n));
            detailsBlockParameters.put("remoteUser", ComponentAccessor.getJiraAuthenticationContext().getUser());
        }
        
        // Tabs come from the left issue's view screen, so a custom field that only the right
        // issue's screen shows is not compared.
        FieldScreenScheme fieldScreenScheme = ComponentAccessor.getIssueTypeScreenSchemeManager().getFieldScreenScheme(leftIssue);
        FieldScreen screen = fieldScreenScheme.getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);
        List<FieldScreenTab> fieldScreenTabs = screen.getTabs();
        
        log.debug("isStandardViewIssueCustomField() "+ FieldPredicates.isStandardViewIssueCustomField());
        // The map handed on does not yet hold the tabs key, since it is put only after the tabs
        // are built.
        detailsBlockParameters.put("tabs", getComparedTabs(fieldScreenTabs, leftIssue, rightIssue, detailsBlockParameters));

		log.debug("Compare DetailsBlockParameters view getting done........");
		return detailsBlockParameters;
	}

    /*
     * A view screen tab with the custom fields that have a value and a value processor.
     */
    public static class SimpleTab
    {
        /**
         * Tab name as the screen gives it.
         */
        private final String name;
        private final List<SimpleField> fields;

        /**
         * Keeps only custom fields that pass the standard view predicate, have a non-null value on
         * the issue and have a processor for their type; system fields on the tab are skipped.
         */
        public SimpleTab(FieldScreenTab screenTab, Issue issue)
        {
            this.name = screenTab.getName();
            final List<FieldScreenLayoutItem> layoutItems = screenTab.getFieldScreenLayoutItems();
            final CollectionBuilder<SimpleField> fieldBuilder = CollectionBuilder.newBuilder();
            final Predicate<Field> predicate = FieldPredicates.isStandardViewIssueCustomField();
            for (final FieldScreenLayoutItem layoutItem : layoutItems)
            {
                if (layoutItem.getOrderableField() instanceof CustomField)
                {
                    if (predicate.evaluate(layoutItem.getOrderableField()))
                    {
                    	
                        final Object value = issue.getCustomFieldValue((CustomField) layoutItem.getOrderableField());
                        log.debug("Fields to be displayed in the view JIRA screen :"+ layoutItem.getOrderableField().getName());
                        log.debug("value : "+ value);
                        // Processors are looked up by the part of the type key after the last
                        // colon, so "my.plugin:select" gives "select"; a key without a colon is
                        // used whole.
                        String customFieldTypeKey = ((CustomField) layoutItem.getOrderableField()).getCustomFieldType().getKey();
                        if(((CustomField) layoutItem.getOrderableField()).getCustomFieldType().getKey().lastIndexOf(':') != -1){
                        	int index = ((CustomField) layoutItem.getOrderableField()).getCustomFieldType().getKey().lastIndexOf(':') + 1;
                        	customFieldTypeKey = customFieldTypeKey.substring(index);
    				}
                        // A new factory is built for each field, using the shared static formatter
                        // and date format.
                        CustomFieldValueProcessorFactory customFieldValueProcessorFactory = new CustomFieldValueProcessorFactory(dateTimeFormatterFactory, dateFieldFormat);
        				CustomFieldValueProcessor customFieldValueProcessor = customFieldValueProcessorFactory.getCustomFieldValueProcessor(customFieldTypeKey);
        				
                        // A type with no processor is dropped even when it has a value, which
                        // keeps every SimpleField backed by a processor.
                        if (value != null && customFieldValueProcessor != null)
                        {
                            // SimpleField reads the value and processor again rather than
                            // receiving them from here.
                            fieldBuilder.add(new SimpleField(layoutItem, issue));
                        }
                    }
                }
            }
            this.fields = fieldBuilder.asList();
        }

        public String getName()
        {
            return name;
        }

        public List<SimpleField> getFields()
        {
            return fields;
        }
    }

    /**
     * The comparison class to be used in the compare view templates.
     *
     */
    public static class CompareSimpleTab
    {
        private final String name;
        private final List<CompareSimpleField> fields;

        /**
         * Unlike SimpleTab, keeps every custom field that passes the predicate, even with empty
         * values or no processor; CompareSimpleField's isShowField carries the decision instead.
         */
        public CompareSimpleTab(FieldScreenTab tab, Issue leftIssue, Issue rightIssue, Map<String, Object> detailsBlockParameters)
        {
            this.name = tab.getName();
            Predicate<Field> predicate = FieldPredicates.isStandardViewIssueCustomField();
            final List<FieldScreenLayoutItem> layoutItems = tab.getFieldScreenLayoutItems();
            final CollectionBuilder<CompareSimpleField> fieldBuilder = CollectionBuilder.newBuilder();
            for (final FieldScreenLayoutItem layoutItem : layoutItems)
            {
                if (layoutItem.getOrderableField() instanceof CustomField)
                {
                    if (predicate.evaluate(layoutItem.getOrderableField()))
                    {
                        // Fields keep the order of the screen tab's layout items.
                        fieldBuilder.add(new CompareSimpleField(layoutItem, leftIssue, rightIssue, detailsBlockParameters));
                    }
                }
            }
            this.fields = fieldBuilder.asList();
        }

        public String getName()
        {
            return name;
        }

        public List<CompareSimpleField> getFields()
        {
            return fields;
        }
    }

    /*
     * A custom field of the view screen with its rendered view html.
     */
    public static class SimpleField
    {
    	private String id = null;
    	private String fieldType = null;
    	private String fieldTypeCompleteKey = null;
    	private String name = null;
    	private String styleClass = null;
    	private boolean isShowField = false;
    	private String fieldHtml = null;

    	/**
    	 * Sets the id, name and view html of the field; the html stays null if no processor
    	 * matches the type key.
    	 */
    	public SimpleField(FieldScreenLayoutItem layoutItem, Issue issue)
    	{
    		CustomField customField = (CustomField) layoutItem.getOrderableField();
    		customField.getCustomFieldType().getDescriptor();
    		Object value = issue.getCustomFieldValue(customField);

    		log.debug("Preparing the view for the custom field : "+ customField.getName() + " for the value : "+ value);

    		// custom field details
    		this.id = customField.getId();
    		this.name = customField.getName();

    		// Same suffix rule as in SimpleTab, so the processor found here matches the one that
    		// let the field in.
    		String customFieldTypeKey = customField.getCustomFieldType().getKey();
    		if(customField.getCustomFieldType().getKey().lastIndexOf(':') != -1){
    			int index = customField.getCustomFieldType().getKey().lastIndexOf(':') + 1;
    			customFieldTypeKey = customFieldTypeKey.substring(index);
    		}
    		CustomFieldValueProcessorFactory customFieldValueProcessorFactory = new CustomFieldValueProcessorFactory(dateTimeFormatterFactory, dateFieldFormat);
    		CustomFieldValueProcessor customFieldValueProcessor = customFieldValueProcessorFactory.getCustomFieldValueProcessor(customFieldTypeKey);
    		
    		if(customFieldValueProcessor != null){
    			// The processor renders the html from the issue and field itself; the value read
    			// above is only logged.
    			this.fieldHtml = customFieldValueProcessor.getViewHtml(issue, customField);
    		}

    	}

    	public String getId()
    	{
    		return id;
    	}

    	public String getName()
    	{
    		return name;
    	}

    	public String getStyleClass()
    	{
    		return styleClass;
    	}

    	public boolean isShowField()
    	{
    		return isShowField;
    	}

    	public String getFieldHtml(){
    		return fieldHtml;
    	}
    	public String getFieldType()
    	{
    		return fieldType;
    	}
    	public String getFieldTypeCompleteKey() {
    		return fieldTypeCompleteKey;
    	}

    }

    /**
     * This class is to provide all necessary properties needed to render the compare view template.
     *
     */
    public static class CompareSimpleField
    {
    	private String id = null;
    	private String fieldType = null;
    	private String fieldTypeCompleteKey = null;
    	private String name = null;
    	private String styleClass = null;
    	private boolean isShowField = false;
    	private String leftFieldHtml;
		/**
		 * False unless a processor's compare bean reports a difference.
		 */
		private boolean valueChanged;
		private String rightFieldHtml;
		private String comparedHtml;

		public String getLeftFieldHtml() {
			return leftFieldHtml;
		}
		public boolean isValueChanged() {
			return valueChanged;
		}
		public String getRightFieldHtml() {
			return rightFieldHtml;
		}
		public String getComparedHtml() {
			return comparedHtml;
		}

		/**
		 * When the layout item is not a custom field, every property keeps its default: null
		 * strings and false flags.
		 */
		public CompareSimpleField(FieldScreenLayoutItem layoutItem, Issue leftIssue, Issue rightIssue, Map<String, Object> detailsBlockParameters)
		{
			if(layoutItem.getOrderableField() instanceof CustomField)
			{
				CustomField customField = (CustomField) layoutItem.getOrderableField();
				CustomFieldTypeModuleDescriptor descriptor = customField.getCustomFieldType().getDescriptor();

				// Display depends on the left issue alone: a field set only on the right issue
				// gets isShowField false.
				Object value = customField.getValue(leftIssue);
				// Also needs the field type to declare a view template, so a value alone is not
				// enough.
				this.isShowField = (value != null) && (descriptor.isViewTemplateExists());

				// custom field details
				this.id = customField.getId();
				this.name = customField.getName();
				log.debug("name....... "+ this.name);
				// The CSS class is "type-" plus the descriptor key, for example "type-textarea".
				this.styleClass = "type-" + descriptor.getKey();
				this.fieldType = descriptor.getKey();
				this.fieldTypeCompleteKey = descriptor.getCompleteKey();

				// Long text areas get an extra class: a 300 character value gives "type-textarea
				// twixified", while 255 characters or fewer leave "type-textarea".
				if ((styleClass.equals("type-textarea")) && value != null && (((String) value).length() > 255)) {
					this.styleClass = this.styleClass + " twixified";
				}

				// Same suffix rule as the single view: everything after the last colon selects the
				// processor.
				String customFieldTypeKey = customField.getCustomFieldType().getKey();
				if(customFieldTypeKey.lastIndexOf(':') != -1){
					int index = customFieldTypeKey.lastIndexOf(':') + 1;
					customFieldTypeKey = customFieldTypeKey.substring(index);
				}
				CustomFieldValueProcessorFactory customFieldValueProcessorFactory = new CustomFieldValueProcessorFactory(null, null);
				CustomFieldValueProcessor customFieldValueProcessor = customFieldValueProcessorFactory.getCustomFieldValueProcessor(customFieldTypeKey);

				// Without a processor the change flag stays false and all three html strings stay
				// null.
				if(customFieldValueProcessor != null)
				{
					// The bean supplies both sides' html, a combined compared html and whether the
					// values differ.
					CompareJiraFieldBean compareJiraFieldBean = customFieldValueProcessor.getComparedBean(leftIssue, rightIssue, customField);
					this.valueChanged = compareJiraFieldBean.isValueChanged();
					this.leftFieldHtml = compareJiraFieldBean.getLeftViewHtml();
					this.rightFieldHtml = compareJiraFieldBean.getRightViewHtml();
					this.comparedHtml = compareJiraFieldBean.getComparedViewHtml();
				}
			}
		}

		public String getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getStyleClass()
		{
			return styleClass;
		}

		public boolean isShowField()
		{
			return isShowField;
		}

		public String getFieldType()
		{
			return fieldType;
		}

		public String getFieldTypeCompleteKey() {
			return fieldTypeCompleteKey;
		}
    }

	/**
	 * Returns the shared static value, which may have been set by another instance.
	 */
	public DateTimeFormatterFactory getDateTimeFormatterFactory() {
		return dateTimeFormatterFactory;
	}

	/**
	 * Changes the formatter for every instance and for fields built after this call, not only this
	 * helper.
	 */
	public void setDateTimeFormatterFactory(DateTimeFormatterFactory dateTimeFormatterFactory) {
		SynapseDetailsBlockHelper.dateTimeFormatterFactory = dateTimeFormatterFactory;
	}

	public DateFieldFormat getDateFieldFormat() {
		return dateFieldFormat;
	}

	/**
	 * Like the formatter setter, this replaces the static date format for all instances.
	 */
	public void setDateFieldFormat(DateFieldFormat dateFieldFormat) {
		SynapseDetailsBlockHelper.dateFieldFormat = dateFieldFormat;
	}

	/**
	 * Returns an empty string for null or blank input.
	 */
	public String getStringKeys(String rawKeys) {
		if(rawKeys != null && rawKeys.trim().length() > 0){
			// Drops the first and last characters and all spaces, so "[ABC-1, ABC-2]" becomes
			// "ABC-1,ABC-2".
			return rawKeys.substring(1, rawKeys.length() - 1).replaceAll(" ", "");
		}
		return "";
	}

}
