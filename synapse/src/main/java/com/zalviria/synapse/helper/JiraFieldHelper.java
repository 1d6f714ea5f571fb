package com.zalviria.synapse.helper;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.ImportBean;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The issue's own (non-custom) fields in the CSV import: the list of field ids offered for mapping,
 * and writing an import row's values into an issue. Field ids are the ones the CSV reader maps
 * ("summary", "components", "fixVersions", ...). Multi-valued fields take comma-separated names;
 * only values the row carries are written, so unmapped fields keep the issue's current values.
 */
public class JiraFieldHelper {

	private static final Logger log = Logger.getLogger(JiraFieldHelper.class);
	public static final String ISSUE_FIELDS_KEY = "synapse.import.label.jirafield.issue.fields";
	private static final List<String> IMPORT_FIELDS = Arrays.asList("summary", "issuekey", "description", "components",
			"fixVersions", "versions", "priority", "reporter", "assignee", "environment", "labels", "duedate");

	private JiraAuthenticationContext jiraAuthenticationContext;
	private String dateFormat;
	private String projectId;

	public JiraFieldHelper(JiraAuthenticationContext jiraAuthenticationContext) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
	}

	public JiraFieldHelper(JiraAuthenticationContext jiraAuthenticationContext, String dateFormat, String importProject) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.dateFormat = dateFormat;
		this.projectId = importProject;
	}

	/**
	 * The issue fields a CSV column can be mapped to, under the key the import screen reads.
	 */
	public Map<String, List<String>> getJiraFieldset() {
		Map<String, List<String>> fieldSet = new HashMap<String, List<String>>();
		fieldSet.put(ISSUE_FIELDS_KEY, new ArrayList<String>(IMPORT_FIELDS));
		return fieldSet;
	}

	public MutableIssue populateJiraFields(MutableIssue issueObject, ImportBean caseBean) {
		log.debug("Populating issue fields of " + issueObject.getKey());
		if (StringUtils.isNotBlank(caseBean.getSummary())) {
			issueObject.setSummary(caseBean.getSummary());
		}
		if (caseBean.getDescription() != null) {
			issueObject.setDescription(caseBean.getDescription());
		}
		if (caseBean.getEnvironment() != null) {
			issueObject.setEnvironment(caseBean.getEnvironment());
		}
		if (StringUtils.isNotBlank(caseBean.getPriority())) {
			Priority priority = findPriority(caseBean.getPriority().trim());
			if (priority != null) {
				issueObject.setPriority(priority);
			} else {
				log.debug("Unknown priority: " + caseBean.getPriority());
			}
		}
		if (StringUtils.isNotBlank(caseBean.getReporter())) {
			ApplicationUser reporter = findUser(caseBean.getReporter().trim());
			if (reporter != null) {
				issueObject.setReporter(reporter);
			}
		}
		if (StringUtils.isNotBlank(caseBean.getAssignee())) {
			ApplicationUser assignee = findUser(caseBean.getAssignee().trim());
			if (assignee != null) {
				issueObject.setAssignee(assignee);
			}
		}
		if (StringUtils.isNotBlank(caseBean.getComponent())) {
			issueObject.setComponent(findComponents(issueObject, caseBean.getComponent()));
		}
		if (StringUtils.isNotBlank(caseBean.getFixVersion())) {
			issueObject.setFixVersions(findVersions(issueObject, caseBean.getFixVersion()));
		}
		if (StringUtils.isNotBlank(caseBean.getAffectVersion())) {
			issueObject.setAffectedVersions(findVersions(issueObject, caseBean.getAffectVersion()));
		}
		if (StringUtils.isNotBlank(caseBean.getDueDate())) {
			if (StringUtils.isNotBlank(dateFormat)) {
				try {
					issueObject.setDueDate(new Timestamp(new SimpleDateFormat(dateFormat).parse(caseBean.getDueDate().trim()).getTime()));
				} catch (ParseException e) {
					log.debug("Due date not parsed: " + caseBean.getDueDate() + " with " + dateFormat);
				}
			} else {
				log.debug("No date format given, due date skipped");
			}
		}
		return issueObject;
	}

	/**
	 * Sets the issue's labels to the comma or space separated ones given. The issue must exist,
	 * because labels are stored by issue id; a blank value leaves the labels as they are.
	 */
	public MutableIssue setLabels(MutableIssue issueObject, String labels) {
		if (issueObject == null || issueObject.getId() == null || StringUtils.isBlank(labels)) {
			return issueObject;
		}
		Set<String> labelSet = new LinkedHashSet<String>();
		for (String label : labels.split("[,\\s]+")) {
			if (StringUtils.isNotBlank(label)) {
				labelSet.add(label.trim());
			}
		}
		LabelManager labelManager = ComponentAccessor.getComponent(LabelManager.class);
		labelManager.setLabels(getUser(), issueObject.getId(), labelSet, false, false);
		log.debug("Labels " + labelSet + " set on " + issueObject.getKey());
		return issueObject;
	}

	private ApplicationUser getUser() {
		if (jiraAuthenticationContext == null) {
			jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		}
		return jiraAuthenticationContext.getLoggedInUser();
	}

	private Priority findPriority(String name) {
		Collection<Priority> priorities = ComponentAccessor.getConstantsManager().getPriorities();
		if (priorities != null) {
			for (Priority priority : priorities) {
				if (priority.getName().equalsIgnoreCase(name)) {
					return priority;
				}
			}
		}
		return null;
	}

	/**
	 * By user name first, then through the user search (display name or e-mail), first match.
	 * The import's user custom fields (CustomFieldHelper) resolve their users here too.
	 */
	ApplicationUser findUser(String name) {
		ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(name);
		if (user == null) {
			UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);
			JiraServiceContext context = new JiraServiceContextImpl(getUser());
			List<ApplicationUser> users = userSearchService.findUsers(context, name);
			if (users != null && users.size() > 0) {
				user = users.get(0);
			}
		}
		if (user == null) {
			log.debug("Unknown user: " + name);
		}
		return user;
	}

	private Collection<ProjectComponent> findComponents(MutableIssue issueObject, String names) {
		Collection<ProjectComponent> components = new ArrayList<ProjectComponent>();
		Collection<ProjectComponent> projectComponents = issueObject.getProjectObject().getComponents();
		for (String name : splitNames(names)) {
			for (ProjectComponent component : projectComponents) {
				if (component.getName().equals(name)) {
					components.add(component);
				}
			}
		}
		return components;
	}

	/**
	 * Versions are found by name across projects, so only those of the issue's (or the import's)
	 * project are kept.
	 */
	private Collection<Version> findVersions(MutableIssue issueObject, String names) {
		Long issueProjectId = issueObject.getProjectId();
		if (issueProjectId == null && StringUtils.isNumeric(projectId)) {
			issueProjectId = Long.valueOf(projectId);
		}
		Collection<Version> versions = new ArrayList<Version>();
		for (String name : splitNames(names)) {
			Collection<Version> found = ComponentAccessor.getVersionManager().getVersionsByName(name);
			if (found != null) {
				for (Version version : found) {
					if (version.getName().equals(name) && version.getProjectId().equals(issueProjectId)) {
						versions.add(version);
					}
				}
			}
		}
		return versions;
	}

	private static List<String> splitNames(String names) {
		List<String> result = new ArrayList<String>();
		for (String name : names.split(",")) {
			if (StringUtils.isNotBlank(name)) {
				result.add(name.trim());
			}
		}
		return result;
	}
}
