/*
 * Imports spreadsheet-style text values into Jira custom fields on an issue and reads some values
 * back out. populateCustomFields walks the custom fields available to the logged-in user, keeps
 * those whose names appear in the bean's field map, and picks a setter from the part of each
 * field's type key after the last ':'. Each setter turns the raw text into the object its field
 * type stores, often by matching the text against the field's configured options, versions, groups
 * or users. It then writes that object to the issue. The authentication context and date format
 * may be supplied or fetched on first use and are then kept in fields. Labels are written
 * separately through setLabels, and the static helpers list fields and read sprint values.
 */
package com.zalviria.synapse.helper;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.ImportBean;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

public class CustomFieldHelper {

	/**
	 * Loaded from ComponentAccessor on first use by any method that finds it null, so later calls
	 * reuse the same context.
	 */
	private JiraAuthenticationContext jiraAuthenticationContext;
	private static final Logger log = Logger.getLogger(CustomFieldHelper.class);
	/**
	 * Pattern for the date setters; if it is still null when a date is parsed, it is read from the
	 * request's "dateFormat" parameter and kept for later calls.
	 */
	private String dateFormat;
	/**
	 * Numeric project id kept as text; both version setters parse it with Long.valueOf, so they
	 * need the three-argument constructor with a numeric value.
	 */
	private String projectId;

	public CustomFieldHelper(JiraAuthenticationContext jiraAuthenticationContext, String dateFormat) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.dateFormat = dateFormat;
	}

	public CustomFieldHelper(JiraAuthenticationContext jiraAuthenticationContext) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
	}

	/**
	 * The field is always null when this constructor runs, so the context is always fetched here.
	 */
	public CustomFieldHelper() {
		if (jiraAuthenticationContext == null) {
			jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		}
	}

	public CustomFieldHelper(JiraAuthenticationContext jiraAuthenticationContext, String dateFormat, String importProject) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.dateFormat = dateFormat;
		this.projectId = importProject;
	}

	/**
	 * Returns a one-entry map whose key is the label property and whose value lists the field
	 * names offered to the user. As a side effect it stores a name-to-type-name map in the HTTP
	 * session, so it needs an active servlet request.
	 */
	public Map<String, List<String>> getCustomFieldset() {
		log.debug("Started the Custom fields retrival from DB");
		Set<CustomField> customFieldSet = getCustomFields();
		Map<String, String> customKeyAndDataType = new HashMap<String, String>();

		Map<String, List<String>> customFieldToSet = new HashMap<String, List<String>>();
		Object[] cfsobjs = customFieldSet.toArray();
		List<String> cusList = new ArrayList<String>();
		for (Object cfsobj : cfsobjs) {
			if (cfsobj instanceof CustomField) {
				CustomField cusfield = (CustomField) cfsobj;
				String fieldKey = cusfield.getCustomFieldType().getKey();
				String field = cusfield.getName();
				log.debug("fieldKey : " + fieldKey);
				// Fields whose type key contains any of the three test markers are left out of the
				// returned list. They still get an entry in the session map below.
				if (fieldKey.indexOf("testStepField") < 0 && fieldKey.indexOf("requirementField") < 0
						&& fieldKey.indexOf("testSuiteField") < 0) {
					cusList.add(field);
				}
				// Keyed by field name, so two fields with the same name leave only the later type
				// name in the map, while the list keeps both names.
				customKeyAndDataType.put(field, cusfield.getCustomFieldType().getName());
			}
		}
		customFieldToSet.put("synapse.import.label.jirafield.custom.fields", cusList);
		log.debug("Created the Custom key and data Type object " + customKeyAndDataType);
		ServletActionContext.getRequest().getSession().setAttribute("customKeyAndDataType", customKeyAndDataType);
		return customFieldToSet;
	}

	/**
	 * Asks for the fields available on a new blank issue from IssueFactory, so the result does not
	 * depend on any stored issue. It returns null if the field manager throws FieldException.
	 */
	public Set<CustomField> getCustomFields() {
		FieldManager fieldManager = ComponentAccessor.getFieldManager();
		IssueFactory issueFactory = ComponentAccessor.getIssueFactory();
		if (jiraAuthenticationContext == null) {
			jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		}
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
		Issue issue = issueFactory.getIssue();
		Set<CustomField> customFieldSet = null;
		Set<NavigableField> nfs = null;
		try {
			customFieldSet = fieldManager.getAvailableCustomFields(user, issue);
			log.debug("Retrieved the Custom fields retrival from DB : " + customFieldSet);
		} catch (FieldException e) {
			log.debug("Error in retrieving custom fields" + e.getMessage());
		}
		return customFieldSet;
	}
	
	/**
	 * Name matching is exact and case-sensitive. The loop does not stop at a match, so if several
	 * fields share the name the last one in the set's order is returned; null means no match.
	 */
	public static CustomField getCustomFieldByName(String cfName, Issue issue) {
		FieldManager fieldManager = ComponentAccessor.getFieldManager();
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		CustomField cf = null;

		Set<CustomField> customFieldSet = null;
		try {
			customFieldSet = fieldManager.getAvailableCustomFields(user, issue);
			log.debug("Retrieved the Custom fields retrival from DB : " + customFieldSet);
		} catch (FieldException e) {
			log.debug("Error in retrieving custom fields" + e.getMessage());
		}
		Object[] cfsobjs = customFieldSet.toArray();
		List<String> cusList = new ArrayList<String>();
		for (Object cfsobj : cfsobjs) {
			if (cfsobj instanceof CustomField) {
				CustomField cusfield = (CustomField) cfsobj;
				String field = cusfield.getName();
				if(cfName.equals(field)){
					cf = cusfield;
				}
				
			}
		}
		return cf;
	}

	/**
	 * Only fields that are both available on this issue and named in caseBean.getCustomField() are
	 * touched; the map's other keys are ignored. Type keys not listed below, such as labels, are
	 * skipped here and need their own call. A FieldException from the lookup ends the loop and is
	 * only logged, so fields already written stay set.
	 */
	public MutableIssue populateCustomFields(MutableIssue issueObject, ImportBean caseBean) {
		log.debug("Started populateCustomFields");
		if (jiraAuthenticationContext == null) {
			jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		}
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
		try {
			
			Set<CustomField> customFieldSet = ComponentAccessor.getFieldManager().getAvailableCustomFields(user, issueObject);
			log.debug("Retrived the customFieldSet from DB : " + customFieldSet);
			Object[] cfsobjs = customFieldSet.toArray();
			for (Object cfsobj : cfsobjs) {
				if (cfsobj instanceof CustomField) {					
					CustomField cusfield = (CustomField) cfsobj;				
					String field = cusfield.getName();		
					
					
					log.debug("Field Name of Custom field: " + field);
					log.debug("cusfield: name " + cusfield.getCustomFieldType().getName());
					log.debug("cusfield: key " + cusfield.getCustomFieldType().getKey());
					// Map keys must equal the Jira field name exactly, since containsKey is
					// case-sensitive.
					if (caseBean.getCustomField().containsKey(field)) {
						// Keep only the part of the type key after the last ':'
						String customFieldTypeKey =cusfield.getCustomFieldType().getKey();
						// Example: a key ending in ":select" yields "select", and a key with no
						// ':' is used whole.
						if(cusfield.getCustomFieldType().getKey().lastIndexOf(':')!=-1){
							int index = cusfield.getCustomFieldType().getKey().lastIndexOf(':')+1;
							customFieldTypeKey =  customFieldTypeKey.substring(index);
						}
						log.debug("customFieldTypeKey " + customFieldTypeKey);
						// Each branch is a separate if, but the suffixes are distinct, so at most
						// one setter runs per field.
						if (customFieldTypeKey.equalsIgnoreCase("datepicker"))
							issueObject = setDatePicker(caseBean.getCustomField().get(field), cusfield,
									issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("datetime"))
							issueObject = setDateTimePicker(caseBean.getCustomField().get(field), cusfield,
									issueObject);
						// setNumberField uses Double.valueOf, so non-numeric text throws
						// NumberFormatException. The catch here handles only FieldException, so
						// that exception leaves this method.
						if (customFieldTypeKey.equalsIgnoreCase("float"))
							issueObject = setNumberField(caseBean.getCustomField().get(field), cusfield,
									issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("textfield"))
							issueObject = setTextFieldSingleLine(caseBean.getCustomField().get(field),
									cusfield, issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("textarea"))
							issueObject = setTextFieldMultiLine(caseBean.getCustomField().get(field), cusfield,
									issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("multicheckboxes"))
							issueObject = setCheckboxes(caseBean.getCustomField().get(field), cusfield,
									issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("radiobuttons"))
							issueObject = setRadioButtons(caseBean.getCustomField().get(field), cusfield,
									issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("select"))
							issueObject = setSelectListSingleChoice(caseBean.getCustomField().get(field),
									cusfield, issueObject);
						// These two suffixes are compared case-sensitively, unlike the others.
						if (customFieldTypeKey.equals("multiselect"))
							issueObject = setSelectListMultipleChoice(
									caseBean.getCustomField().get(field), cusfield, issueObject);
						if (customFieldTypeKey.equals("cascadingselect"))
							issueObject = setSelectListCascading(caseBean.getCustomField().get(field),
									cusfield, issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("url"))
							issueObject = setURL(caseBean.getCustomField().get(field), cusfield, issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("userpicker"))
							issueObject = setUserPickerSingleUser(caseBean.getCustomField().get(field),
									cusfield, issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("multiuserpicker"))
							issueObject = setUserPickerMultipleUser(caseBean.getCustomField().get(field),
									cusfield, issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("version"))
							issueObject = setVersionPickerSingleVersion(caseBean.getCustomField().get(field),
									cusfield, issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("multiversion"))
							issueObject = setVersionPickerMultipleVersion(
									caseBean.getCustomField().get(field), cusfield, issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("project"))
							issueObject = setProjectPickerSingleProject( caseBean.getCustomField().get(field), cusfield, issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("readonlyfield"))
							issueObject = setTextFielReadOnly( caseBean.getCustomField().get(field), cusfield, issueObject);

						if (customFieldTypeKey.equalsIgnoreCase("grouppicker"))
							issueObject = setGroupPickerSingleGroup(caseBean.getCustomField().get(field), cusfield, issueObject);
						if (customFieldTypeKey.equalsIgnoreCase("multigrouppicker"))
							issueObject = setGroupPickerMultipleGroup(caseBean.getCustomField().get(field), cusfield, issueObject);
					}
				}

			}
		} catch (FieldException e) {
			log.debug("Error when setting values to Issue Object" + e.getMessage());
		}
		log.debug("Have set the all the values in the issue object successfully!");
		return issueObject;
	}
	
	/**
	 * Uses issueObject.getId(), so it must run on an issue that already has an id, which
	 * populateCustomFields does not need. A field is treated as a labels field by its type's
	 * display name "Labels", not by its key. Each match replaces that field's labels with the
	 * parsed set.
	 */
	public MutableIssue setLabels(ImportBean caseBean,MutableIssue issueObject) {
		log.debug("About to set the Label value in issue Object ");
		if (jiraAuthenticationContext == null) {
			jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		}		
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
		LabelManager labelManager = ComponentAccessor.getComponent(LabelManager.class);		
		try {
			Set<CustomField> customFieldSet = ComponentAccessor.getFieldManager().getAvailableCustomFields(user, issueObject);		
			Object[] cfsobjs = customFieldSet.toArray();
			for (Object cfsobj : cfsobjs) {
				if (cfsobj instanceof CustomField) {
					CustomField cusfield = (CustomField) cfsobj;
					String field = cusfield.getName();
					log.debug("field : " + field + "caseBean.getCustomField().containsKey(field): " + caseBean.getCustomField().containsKey(field));
					if (caseBean.getCustomField().containsKey(field) && cusfield.getCustomFieldType().getName().equalsIgnoreCase("Labels")) {
						Set<String> stringSet = Sets.newHashSet();
						// Commas split the text and the set removes duplicate labels; tokens are
						// trimmed and blank tokens are skipped, so "a, b" gives "a" and "b".
						StringTokenizer st = new StringTokenizer(caseBean.getCustomField().get(field),",");
						while (st.hasMoreTokens()) {
							String label = st.nextToken().trim();
							if (!label.isEmpty()) {
								stringSet.add(label);
							}
						}
						// The set replaces the field's labels, so text with no usable token passes
						// an empty set.
						labelManager.setLabels(user, issueObject.getId(), cusfield.getIdAsLong(), stringSet , false, false);
					}	
				}
			}
		} catch (FieldException e) {
			log.debug("Error when setting values to Issue Object" + e.getMessage());
		}
		log.debug("Have set the Label value in the issue object successfully!");
		return issueObject;
	}
	
	/**
	 * Tokens are not trimmed, so "dev, qa" looks up " qa" with its leading space. The field always
	 * gets a list, which is empty when no token matched.
	 */
	public MutableIssue setGroupPickerMultipleGroup(String grpPickerText, CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Group Picker Multiple group value in issue Object " + grpPickerText);
		GroupPickerSearchService groupService = ComponentAccessor
				.getComponent(GroupPickerSearchService.class);		
		List<Group> grpList = new ArrayList<Group>();
		// Each comma token is looked up by group name and added in input order; a token naming
		// no group is skipped.
		StringTokenizer st = new StringTokenizer(grpPickerText, ",");
		while (st.hasMoreTokens()) {
			Group grp = groupService.getGroupByName(st.nextToken());
			if (grp != null) {
				grpList.add(grp);
			}
		}
		issueObject.setCustomFieldValue(cusfield, grpList);
		log.debug("Have set the Group Picker Multiple group value in the issue object successfully!");
		return issueObject;
	}
	
	public MutableIssue setGroupPickerSingleGroup(String grpPickerText, CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Group Picker Single group value in issue Object " + grpPickerText);
		GroupPickerSearchService groupService = ComponentAccessor
				.getComponent(GroupPickerSearchService.class);		
		List<Group> grpList = new ArrayList<Group>();
		
		// The whole text is taken as one group name and wrapped in a one-element list; the list
		// stays empty when no group has that name.
		Group grp = groupService.getGroupByName(grpPickerText);
		if (grp != null) {
			grpList.add(grp);
		}
		issueObject.setCustomFieldValue(cusfield, grpList);
		log.debug("Have set the Group Picker Single group value in the issue object successfully!");
		return issueObject;
	}

	/**
	 * Stores the text unchanged, as the single-line and multi-line text setters do.
	 */
	public MutableIssue setTextFielReadOnly(String text,CustomField cusfield,MutableIssue issueObject){
		issueObject.setCustomFieldValue(cusfield,text);
		log.debug("Have set the Text File (Read Only) in the issue object successfully!");
		return issueObject;
	}
	
	/**
	 * The text must be the project's name rather than its key; the lookup result is written as is.
	 */
	public MutableIssue setProjectPickerSingleProject(String projectText,CustomField cusfield,MutableIssue issueObject){
		Project proj = ComponentAccessor.getProjectManager().getProjectObjByName(projectText);
		issueObject.setCustomFieldValue(cusfield,proj);
		log.debug("Have set the Project picker Single Project value in the issue object successfully!");
		return issueObject;
	}
	
	/**
	 * Each token is looked up by version name across all projects, then kept only if the name
	 * matches exactly and the version belongs to projectId. Example: "1.0,2.0" with both present
	 * in the import project gives two versions in token order. The lookup result is cast to List,
	 * so it relies on the manager returning a List.
	 */
	public MutableIssue setVersionPickerMultipleVersion(String versiontext,CustomField cusfield,MutableIssue issueObject){
		log.debug("About to set the Version picker Multiple user value in issue Object " + versiontext);
		Collection<Version> versionCollection = null;
		Collection<Version> versionCollectionList = new ArrayList<Version>();
		StringTokenizer st = new StringTokenizer(versiontext, ",");
		while (st.hasMoreTokens()) {
			String versionName = st.nextToken();
			versionCollection = ComponentAccessor.getVersionManager().getVersionsByName(versionName);
			List<Version> versionList = (List<Version>) versionCollection;
			for (Version version : versionList) {
				// Tokens are not trimmed, so a space after a comma makes the name fail this equals
				// check.
				if (version.getName().equals(versionName) && version.getProjectId().equals(Long.valueOf(projectId))) {
					versionCollectionList.add(version);
				}
			}
		}
		issueObject.setCustomFieldValue(cusfield, versionCollectionList);	
		log.debug("Have set the Version picker Multiple user value in the issue object successfully!");
		return issueObject;
	}
	
	/**
	 * Scans every version in the instance rather than looking it up by name. The field is only
	 * written when a version of that name exists in projectId; otherwise its earlier value is
	 * left.
	 */
	public MutableIssue setVersionPickerSingleVersion(String versiontext,CustomField cusfield,MutableIssue issueObject){
		log.debug("About to set the Version picker Single user value in issue Object " + versiontext);
		Collection<Version> versionCollection = null;
		Collection<Version> versionCollectionList = new ArrayList<Version>();
		versionCollection = ComponentAccessor.getVersionManager().getAllVersions();
		for (Version version : versionCollection) {				
			if (version.getName().equals(versiontext) && version.getProjectId().equals(Long.valueOf(projectId))) {
				versionCollectionList.add(version);
				// Written inside the loop with the same list, so if several versions matched, the
				// field holds all of them.
				issueObject.setCustomFieldValue(cusfield, versionCollectionList);	
			}
		}
		log.debug("Have set the Version picker Single user value in the issue object successfully!");
		return issueObject;
	}
	
	/**
	 * findUser is called once per comma token with the token untrimmed. The field always gets a
	 * list, which is empty if nothing matched.
	 */
	public MutableIssue setUserPickerMultipleUser(String userText,CustomField cusfield,MutableIssue issueObject){
		log.debug("About to set the User picker Multi user value in issue Object " + userText);
		JiraFieldHelper jiraFieldHelper = new JiraFieldHelper(jiraAuthenticationContext);
		List<ApplicationUser> applicationUsers2 = new ArrayList<ApplicationUser>();
		StringTokenizer st = new StringTokenizer(userText, ",");
		while (st.hasMoreTokens()) {
			// A token matching no user is dropped without notice.
			ApplicationUser user = jiraFieldHelper.findUser(st.nextToken());
			if (user != null) {
				applicationUsers2.add(user);
			}
		}
		issueObject.setCustomFieldValue(cusfield, applicationUsers2);
		log.debug("Have set the User picker Multi user value in the issue object successfully!");
		return issueObject;
	}

	public MutableIssue setUserPickerSingleUser(String userText,CustomField cusfield,MutableIssue issueObject){
		log.debug("About to set the User picker single user value in issue Object " + userText);
		// Unlike the multi-user setter, nothing is written when no user is found, so any earlier
		// value stays.
		ApplicationUser user = new JiraFieldHelper(jiraAuthenticationContext).findUser(userText);
		if (user != null) {
			issueObject.setCustomFieldValue(cusfield, user);
		}
		log.debug("Have set the User picker single user value in the issue object successfully!");
		return issueObject;
	}
	
	public MutableIssue setURL(String urlText,CustomField cusfield,MutableIssue issueObject){
		issueObject.setCustomFieldValue(cusfield,urlText);
		log.debug("Have set the URL Value in the issue object successfully!");
		return issueObject;
	}
	
	/**
	 * Expects text like "{0=Parent,1=Child}". The braces are stripped by dropping the first and
	 * last characters, then each comma token is cut at '=' and the part after it is kept. That
	 * gives parent "Parent" and child "Child". The stored map uses key null for the parent option
	 * and key "1" for the child, as Jira's cascading select stores them.
	 */
	public MutableIssue setSelectListCascading(String selectFieldText,CustomField cusfield,MutableIssue issueObject){
		log.debug("About to set the Select List Cascading Value in issue Object " + selectFieldText);
		if (StringUtils.isNotBlank(selectFieldText)) {
			selectFieldText = (selectFieldText.startsWith("{"))
					? selectFieldText.substring(1, selectFieldText.length() - 1) : selectFieldText;
		}
		log.debug("About to set the Select List Cascading Value in issue Object " + selectFieldText);
		Map<String, Option> slcasValue = new HashMap<String, Option>();
		
		// Options come from the field configuration that applies to this issue's project and issue
		// type, so both must be set on the issue first.
		IssueContextImpl issueContext = new IssueContextImpl(issueObject.getProjectId(), issueObject.getIssueTypeId());
		FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);		
		Options options = ComponentAccessor.getComponent(OptionsManager.class).getOptions(fieldConfig);
		
		if (options != null && options.size() > 0) {
			Option pOption;
			Option cOption;
			// First "key=value" token is the parent option, any later one the child option
			StringTokenizer st = new StringTokenizer(selectFieldText, ",");
			int counter = 0;
			String parentOption = null;
			String childOption = null;
			// With more than two tokens, each later token overwrites childOption, so the last one
			// wins. A token with no '=' makes the second nextToken throw NoSuchElementException.
			while (st.hasMoreTokens()) {
				if (counter == 0) {
					parentOption = st.nextToken();
					StringTokenizer pTokenizer = new StringTokenizer(parentOption, "=");
					pTokenizer.nextToken();
					parentOption = pTokenizer.nextToken();
				} else {
					childOption = st.nextToken();
					StringTokenizer cTokenizer = new StringTokenizer(childOption, "=");
					cTokenizer.nextToken();
					childOption = cTokenizer.nextToken();
				}
				counter++;
			}

			for (Iterator<Option> it = options.iterator(); it.hasNext();) {
				pOption = it.next();
				// If no parent value matches, the map stays empty but is still written to the
				// field. A child is only searched under the matched parent.
				if (pOption.getValue().equals(parentOption)) {
					slcasValue.put(null, pOption);
					for (Iterator<Option> iterator2 = pOption.getChildOptions().iterator(); iterator2.hasNext();) {
						cOption = iterator2.next();
						if (cOption.getValue().equals(childOption)) {
							slcasValue.put("1", cOption);
						}
					}
				}
			}
			cusfield.getCustomFieldType().updateValue(cusfield, issueObject, slcasValue);
			issueObject.setCustomFieldValue(cusfield, slcasValue);
		}
		log.debug("Have set the Select List Cascading Value in the issue object successfully!");
		return issueObject;
	}
	
	/**
	 * Expects "[A,B]": the brackets are removed by dropping the first and last characters, then
	 * each option is compared with every token. Result order follows the configured options, not
	 * the input. Example: options A, B, C with text "[C,A]" give [A, C]. A repeated token adds its
	 * option twice, and tokens are not trimmed.
	 */
	public MutableIssue setSelectListMultipleChoice(String selectFieldText,CustomField cusfield,MutableIssue issueObject){
		log.debug("About to set the Select List Multi Choice Value in issue Object " + selectFieldText);
		if (StringUtils.isNotBlank(selectFieldText)) {
			selectFieldText = (selectFieldText.startsWith("["))
					? selectFieldText.substring(1, selectFieldText.length() - 1) : selectFieldText;
		}
		Option option;
		List<Option> slmcValue = new ArrayList<Option>();
		IssueContextImpl issueContext = new IssueContextImpl(issueObject.getProjectId(), issueObject.getIssueTypeId());
		FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);
		Options options = ComponentAccessor.getComponent(OptionsManager.class).getOptions(fieldConfig);
		// Nothing is written when the field has no options in this context.
		if (options != null && options.size() > 0) {
			for (Iterator<Option> it = options.iterator(); it.hasNext();) {
				option = it.next();
				StringTokenizer st = new StringTokenizer(selectFieldText, ",");
				while (st.hasMoreTokens()) {
					if (option.getValue().equals(st.nextToken())) {
							slmcValue.add(option);
					}
				}
			}
			cusfield.getCustomFieldType().updateValue(cusfield, issueObject, slmcValue);
			issueObject.setCustomFieldValue(cusfield, slmcValue);
		}
		
		log.debug("Have set the Select List Multi Choice Value in the issue object successfully!");
		return issueObject;
	}

	/**
	 * Static, unlike the other setters, since it uses no instance state. The text is compared
	 * whole after stripping one pair of outer brackets, so "[High]" and "High" both select the
	 * option valued "High".
	 */
	public static MutableIssue setSelectListSingleChoice(String selectFieldText, CustomField cusfield,
			MutableIssue issueObject) {
		log.debug("About to set the Select List Single Choice Value in issue Object " + selectFieldText);
		if (StringUtils.isNotBlank(selectFieldText)) {
			selectFieldText = (selectFieldText.startsWith("["))
					? selectFieldText.substring(1, selectFieldText.length() - 1) : selectFieldText;
		}
		Option option;
		IssueContextImpl issueContext = new IssueContextImpl(issueObject.getProjectId(), issueObject.getIssueTypeId());
		FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);
		Options options = ComponentAccessor.getComponent(OptionsManager.class).getOptions(fieldConfig);
		if (options != null && options.size() > 0) {
			for (Iterator<Option> it = options.iterator(); it.hasNext();) {
				option = it.next();
					// The matching option is set on the issue, and the field type's updateValue is
					// called once for every option whose value equals the whole stripped text.
					if (option.getValue().equals(selectFieldText)) {
							cusfield.getCustomFieldType().updateValue(cusfield, issueObject, option);
							issueObject.setCustomFieldValue(cusfield, option);
						}
			}
	      }
                  log.debug("Have set the Select List Single Choice Value in the issue object successfully!");
                  return issueObject;
	}

	/**
	 * The text is compared whole and exactly with each option value; no brackets are stripped,
	 * unlike in the select setters.
	 */
	public MutableIssue setRadioButtons(String radioButtonText, CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Radio button value in issue Object " + radioButtonText);	
		IssueContextImpl issueContext = new IssueContextImpl(issueObject.getProjectId(), issueObject.getIssueTypeId());
		FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);
		Options options = ComponentAccessor.getComponent(OptionsManager.class).getOptions(fieldConfig);
		Option option;
		if (options != null && options.size() > 0) {
			for (Iterator<Option> it = options.iterator(); it.hasNext();) {
				option = it.next();
				if (option.getValue().equals(radioButtonText)) {
					cusfield.getCustomFieldType().updateValue(cusfield, issueObject, option);
					issueObject.setCustomFieldValue(cusfield, option);
				}
			}
		}
		log.debug("Have set the Radio button Value in the issue object successfully!");
		return issueObject;
	}

	/**
	 * Same matching as setSelectListMultipleChoice: options in configured order, each compared
	 * with every comma token. Here the write happens outside the options check, so a field with no
	 * options still gets an empty list.
	 */
	public MutableIssue setCheckboxes(String checkboxText,CustomField cusfield,MutableIssue issueObject){
		log.debug("About to set the checkbox value in issue Object " + checkboxText);
		if (StringUtils.isNotBlank(checkboxText)) {
			checkboxText = (checkboxText.startsWith("["))
					? checkboxText.substring(1, checkboxText.length() - 1) : checkboxText;
		}
		log.debug("About to set the checkbox value in issue Object " + checkboxText);
		IssueContextImpl issueContext = new IssueContextImpl(issueObject.getProjectId(), issueObject.getIssueTypeId());
		FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);
		Options options = ComponentAccessor.getComponent(OptionsManager.class).getOptions(fieldConfig);
		Option option;
		List<Option> cbValue = new ArrayList<Option>();		
		if ( options != null && options.size() > 0) { 
			for (Iterator<Option> it = options.iterator(); it.hasNext();) {
				option = it.next();
				StringTokenizer st = new StringTokenizer(checkboxText, ",");
				while (st.hasMoreTokens()) {
					if (option.getValue().equals(st.nextToken())) {
						cbValue.add(option);
					}
				}
			}
		}
		cusfield.getCustomFieldType().updateValue(cusfield, issueObject, cbValue);
		issueObject.setCustomFieldValue(cusfield, cbValue);
		log.debug("Have set the Check box Value in the issue object successfully!");
		return issueObject;
	}
	
	public MutableIssue setTextFieldMultiLine(String multiText,CustomField cusfield,MutableIssue issueObject){
		issueObject.setCustomFieldValue(cusfield,multiText);
		log.debug("Have set the Text Field Multi Line Value in the issue object successfully!");
		return issueObject;
	}

	public MutableIssue setTextFieldSingleLine(String text,CustomField cusfield,MutableIssue issueObject){
		issueObject.setCustomFieldValue(cusfield,text);
		log.debug("Have set the Text Field Single Line Value in the issue object successfully!");
		return issueObject;
	}
	
	/**
	 * Example: "12.5" becomes 12.5; text such as "12,5" or blank makes Double.valueOf throw.
	 */
	public MutableIssue setNumberField(String numberField,CustomField cusfield,MutableIssue issueObject){
		issueObject.setCustomFieldValue(cusfield,Double.valueOf(numberField));
		log.debug("Have set the Number Field Value in the issue object successfully!");
		return issueObject;
	}

	/**
	 * Parses with the stored pattern, or with the request parameter when none was given, and
	 * stores the result as a Timestamp. On a parse failure it logs at error level and leaves the
	 * field unchanged.
	 */
	public MutableIssue setDateTimePicker(String dateTime, CustomField cusfield, MutableIssue issueObject) {
		log.debug("setDateTimePicker for the date " + dateTime);
		if (dateFormat == null) {
			dateFormat = ServletActionContext.getRequest().getParameter("dateFormat");
		}
		// A new SimpleDateFormat per call, since that class keeps parse state. Lenient parsing is
		// the default, so out-of-range parts roll over rather than fail.
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		try {
			Date date = formatter.parse(dateTime);
			Timestamp timeStampDate = new Timestamp(date.getTime());
			issueObject.setCustomFieldValue(cusfield, timeStampDate);
		} catch (ParseException e) {
			log.error("Date parse exeception - setDateTimePicker " + e.getMessage());
			return issueObject;
		}
		log.debug("Have set the Date Time Picker Value in the issue object successfully!");
		return issueObject;
	}

	/**
	 * Same parsing as setDateTimePicker, including the date-and-time Timestamp, but a parse
	 * failure is only logged at debug level.
	 */
	public MutableIssue setDatePicker(String datePicker, CustomField cusfield, MutableIssue issueObject) {
		log.debug("setDatePicker for the date " + datePicker);
		if (dateFormat == null) {
			dateFormat = ServletActionContext.getRequest().getParameter("dateFormat");
		}
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		try {
			Date date = formatter.parse(datePicker);
			Timestamp timeStampDate = new Timestamp(date.getTime());
			issueObject.setCustomFieldValue(cusfield, timeStampDate);
		} catch (ParseException e) {
			log.debug("Date parse exeception - setDatePicker " + e.getMessage());
		}
		log.debug("Have set the Date Picker Value in the issue object successfully!");
		return issueObject;
	}

	/**
	 * Finds fields named "Sprint" in any case and joins the sprint names of the first one with a
	 * non-null value. Example: sprints A and B build ",A,B", and the leading comma is cut to give
	 * "A,B". An empty list returns "". Null means no such field had a value or an exception was
	 * thrown, and every exception is caught.
	 */
	public static String getSprintValue(Issue issueObject) {
		log.debug("About to get the sprint value from issue " + issueObject.getKey());
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		try {
			Set<CustomField> customFieldSet = ComponentAccessor.getFieldManager().getAvailableCustomFields(user, issueObject);			
			Object[] cfsobjs = customFieldSet.toArray();
			for (Object cfsobj : cfsobjs) {
				if (cfsobj instanceof CustomField) {
					CustomField cusfield = (CustomField) cfsobj;
					String field = cusfield.getName();
					if (field.equalsIgnoreCase("Sprint")) {						
						List cfValues = (List) issueObject.getCustomFieldValue(cusfield);
						if (cfValues != null) {
							String s = "";		
							for (Object cfValue : cfValues) {								
								Sprint sprnt = (Sprint)cfValue;
								s = s + "," + sprnt.getName();								
							}
							// Only the leading comma is removed, so "," alone, from a sprint with
							// an empty name, comes back unchanged.
							if(s.length()>1){
								s=s.substring(1);
							}
							return s;
						}
					}						   
				}
			}
		} catch (Exception e) {			
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns the first sprint of the first "Sprint" field whose list is non-empty, or null. Only
	 * FieldException is caught here; a value that is not a list of Sprint fails on the cast or in
	 * the loop.
	 */
	public static Sprint getSprint(Issue issueObject) {
		log.debug("About to get the sprint from issue " + issueObject.getKey());
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		try {
			Set<CustomField> customFieldSet = ComponentAccessor.getFieldManager().getAvailableCustomFields(user, issueObject);			
			Object[] cfsobjs = customFieldSet.toArray();
			for (Object cfsobj : cfsobjs) {
				if (cfsobj instanceof CustomField) {
					CustomField cusfield = (CustomField) cfsobj;
					String field = cusfield.getName();
					if (field.equalsIgnoreCase("Sprint")) {						
						List<Sprint> cfValues = (List<Sprint>) issueObject.getCustomFieldValue(cusfield);
						if (cfValues != null && cfValues.size() > 0) {
							// The loop body returns at once, so only the list's first element is
							// ever read.
							for (Sprint sprint : cfValues) {
								return sprint;
							}							
						}
					}						   
				}
			}
		} catch (FieldException e) {			
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return null;
	}
	
}
