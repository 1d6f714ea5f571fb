package com.zalviria.synapse.util;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.IssueWrapperBean;
import com.zalviria.synapse.bean.TestParamOutputBean;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.core.util.PermissionUtil;
import com.zalviria.synapse.service.LicenseUtilService;
import com.zalviria.synapse.service.TestParamService;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers shared by the test management screens, services and beans.
 */
public class PluginUtil {

	private static final Logger log = Logger.getLogger(PluginUtil.class);

	/** A test parameter is written as <<name>> in step, step data and expected result text. */
	private static final Pattern TEST_PARAM = Pattern.compile("<<([^<>]+?)>>");

	/** Colour given to known parameters in rendered step text (wiki markup). */
	private static final String TEST_PARAM_COLOR = "#0052cc";

	/** Durations: a day is 24 hours and a week 7 days. */
	private static final long MINUTES_PER_HOUR = 60;
	private static final long MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR;
	private static final long MINUTES_PER_WEEK = 7 * MINUTES_PER_DAY;
	private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*([wdhm])");

	private static volatile Boolean postgreSql;
	private static volatile String schemaPrefix;

	/**
	 * Asks the plug-in's LicenseUtilService; with no such component there is no licence.
	 */
	public static boolean hasValidLicense() {
		LicenseUtilService licenseUtilService = ComponentAccessor.getOSGiComponentInstanceOfType(LicenseUtilService.class);
		if (licenseUtilService == null) {
			log.debug("LicenseUtilService not available: no valid licence");
			return false;
		}
		return licenseUtilService.hasValidLicense();
	}

	/**
	 * True when the host's database (the OfBiz connection) is PostgreSQL. Read once.
	 */
	public static boolean isPostgreSql() {
		if (postgreSql == null) {
			readDatabaseInfo();
		}
		return postgreSql != null && postgreSql;
	}

	/**
	 * The schema of the host's connection followed by a dot, or "" when it has none.
	 */
	public static String getSchemaPrefix() {
		if (schemaPrefix == null) {
			readDatabaseInfo();
		}
		return schemaPrefix != null ? schemaPrefix : "";
	}

	/**
	 * Reads the database product and schema from a connection; kept only when that succeeds.
	 */
	private static synchronized void readDatabaseInfo() {
		if (postgreSql != null) {
			return;
		}
		try (Connection connection = new DefaultOfBizConnectionFactory().getConnection()) {
			String product = connection.getMetaData().getDatabaseProductName();
			String schema = connection.getSchema();
			schemaPrefix = StringUtils.isNotBlank(schema) ? schema + "." : "";
			postgreSql = product != null && product.toLowerCase().contains("postgres");
		} catch (SQLException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
	}

	/**
	 * Host issue type names mapped to the given plug-in type ("Test Case", "Test Plan",
	 * "Requirement", "Bug"), each quoted, joined by commas: a JQL list body, as the issue picker
	 * inserts it into "issueType in (...)". Empty when none is mapped.
	 */
	public static String getLocalizedIssueTypeNames(SynapseConfig synapseConfig, String synapseTypeName) {
		List<String> quoted = new ArrayList<String>();
		for (String name : getIssueTypeNames(synapseConfig, synapseTypeName)) {
			quoted.add("'" + name + "'");
		}
		return StringUtils.join(quoted, ",");
	}

	/**
	 * As getLocalizedIssueTypeNames, as an array; null when none is mapped.
	 */
	public static String[] getLocalizedIssueTypeNamesAsArray(SynapseConfig synapseConfig, String synapseTypeName) {
		List<String> names = getIssueTypeNames(synapseConfig, synapseTypeName);
		return names.isEmpty() ? null : names.toArray(new String[names.size()]);
	}

	private static List<String> getIssueTypeNames(SynapseConfig synapseConfig, String synapseTypeName) {
		List<String> names = new ArrayList<String>();
		List<String> configured = synapseConfig.getJIRAIssueTypeNames(synapseTypeName);
		if (configured != null) {
			for (String name : configured) {
				if (StringUtils.isNotBlank(name) && !names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	public static boolean isFilterPassed(Issue issue, Collection<TreeFilterItem> filters) {
		return com.zalviria.synapse.core.util.PluginUtil.isFilterPassed(issue, filters);
	}

	/**
	 * The issues of the given ids that exist and that the logged-in user may view, in id order.
	 * Never null.
	 */
	public static List<Issue> convertToIssueObjectsWithViewPermission(Collection<Long> issueIds) {
		return convertToIssueObjectsWithViewPermission(issueIds, getLoggedInUser());
	}

	/**
	 * The issues of the given ids that exist and that the given user may view, in id order.
	 * Never null.
	 */
	public static List<Issue> convertToIssueObjectsWithViewPermission(Collection<Long> issueIds, ApplicationUser user) {
		List<Issue> issues = new ArrayList<Issue>();
		if (issueIds != null) {
			for (Long issueId : issueIds) {
				Issue issue = getValidatedIssue(issueId, user);
				if (issue != null) {
					issues.add(issue);
				}
			}
		}
		return issues;
	}

	/**
	 * The issue of the id when it exists and the logged-in user may view it, else null.
	 */
	public static Issue getValidatedIssue(Long issueId) {
		return getValidatedIssue(issueId, getLoggedInUser());
	}

	/**
	 * The issue of the id when it exists and the given user may view it, else null.
	 */
	public static Issue getValidatedIssue(Long issueId, ApplicationUser user) {
		if (issueId == null) {
			return null;
		}
		Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
		if (issue == null) {
			log.debug("No issue for id :" + issueId);
			return null;
		}
		PermissionUtil permissionUtil = ComponentAccessor.getOSGiComponentInstanceOfType(PermissionUtil.class);
		if (permissionUtil == null || !permissionUtil.hasViewPermission(issue, user)) {
			log.debug("Issue " + issue.getKey() + " not visible to " + user);
			return null;
		}
		return issue;
	}

	/**
	 * Id, key, summary and resolved flag of each issue, in the collection's order.
	 */
	public static List<IssueWrapperBean> getIssueWrapper(Collection<Issue> issues) {
		List<IssueWrapperBean> wrappers = new ArrayList<IssueWrapperBean>();
		if (issues != null) {
			for (Issue issue : issues) {
				if (issue != null) {
					IssueWrapperBean wrapper = new IssueWrapperBean();
					wrapper.setId(issue.getId());
					wrapper.setKey(issue.getKey());
					wrapper.setSummary(issue.getSummary());
					wrapper.setResolution(issue.getResolution() != null);
					wrappers.add(wrapper);
				}
			}
		}
		return wrappers;
	}

	/**
	 * The text of the key for the logged-in user's language.
	 */
	public static String getI18nText(String key) {
		return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key);
	}

	/**
	 * Minutes as "1w 2d 3h 4m" (zero parts left out, "0m" for zero); "" for null.
	 */
	public static String convertMinuteToPrettifiedText(Long minutes) {
		if (minutes == null) {
			return "";
		}
		long rest = Math.abs(minutes);
		List<String> parts = new ArrayList<String>();
		long[] units = { MINUTES_PER_WEEK, MINUTES_PER_DAY, MINUTES_PER_HOUR };
		String[] suffixes = { "w", "d", "h" };
		for (int i = 0; i < units.length; i++) {
			if (rest >= units[i]) {
				parts.add((rest / units[i]) + suffixes[i]);
				rest = rest % units[i];
			}
		}
		if (rest > 0 || parts.isEmpty()) {
			parts.add(rest + "m");
		}
		return (minutes < 0 ? "-" : "") + StringUtils.join(parts, " ");
	}

	/**
	 * Reads "1w 2d 3h 4m" (any of the parts, any order, case and spacing free) or a plain number
	 * of minutes. Blank text is 0; anything else throws InvalidDurationException.
	 */
	public static Long convertPrettifiedTextToMinute(String text) throws InvalidDurationException {
		if (StringUtils.isBlank(text)) {
			return 0L;
		}
		String value = text.trim().toLowerCase();
		if (value.matches("\\d+")) {
			return Long.valueOf(value);
		}
		if (!value.matches("(\\d+\\s*[wdhm]\\s*)+")) {
			throw new InvalidDurationException("Invalid duration: " + text);
		}
		long minutes = 0;
		Matcher matcher = DURATION_PART.matcher(value);
		while (matcher.find()) {
			long count = Long.parseLong(matcher.group(1));
			switch (matcher.group(2)) {
			case "w":
				minutes += count * MINUTES_PER_WEEK;
				break;
			case "d":
				minutes += count * MINUTES_PER_DAY;
				break;
			case "h":
				minutes += count * MINUTES_PER_HOUR;
				break;
			default:
				minutes += count;
				break;
			}
		}
		return minutes;
	}

	/**
	 * The timestamp in the logged-in user's zone and complete style; "" for null.
	 */
	public static String formatTime(DateTimeFormatter dateTimeFormatter, Timestamp timestamp) {
		if (timestamp == null) {
			return "";
		}
		return dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE).format(new Date(timestamp.getTime()));
	}

	/**
	 * The value of a system field of the issue as report text: names for users, constants,
	 * versions and components (comma separated), dates formatted for the logged-in user. Null
	 * when the field is unset or not a known system field.
	 */
	public static Object getFieldValue(Issue issue, Field field, DateTimeFormatter dateTimeFormatter) {
		if (issue == null || field == null) {
			return null;
		}
		switch (field.getId()) {
		case "issuekey":
			return issue.getKey();
		case "summary":
			return issue.getSummary();
		case "description":
			return issue.getDescription();
		case "environment":
			return issue.getEnvironment();
		case "assignee":
			return issue.getAssignee() != null ? issue.getAssignee().getDisplayName() : null;
		case "reporter":
			return issue.getReporter() != null ? issue.getReporter().getDisplayName() : null;
		case "priority":
			return issue.getPriority() != null ? issue.getPriority().getName() : null;
		case "status":
			return issue.getStatus() != null ? issue.getStatus().getName() : null;
		case "resolution":
			return issue.getResolution() != null ? issue.getResolution().getName() : null;
		case "issuetype":
			return issue.getIssueType() != null ? issue.getIssueType().getName() : null;
		case "project":
			return issue.getProjectObject() != null ? issue.getProjectObject().getName() : null;
		case "components":
			List<String> componentNames = new ArrayList<String>();
			if (issue.getComponents() != null) {
				for (ProjectComponent component : issue.getComponents()) {
					componentNames.add(component.getName());
				}
			}
			return getStringRepresentation(componentNames);
		case "versions":
			return getVersionNames(issue.getAffectedVersions());
		case "fixVersions":
			return getVersionNames(issue.getFixVersions());
		case "labels":
			List<String> labels = new ArrayList<String>();
			if (issue.getLabels() != null) {
				for (Label label : issue.getLabels()) {
					labels.add(label.getLabel());
				}
			}
			return getStringRepresentation(labels);
		case "created":
			return formatTime(dateTimeFormatter, issue.getCreated());
		case "updated":
			return formatTime(dateTimeFormatter, issue.getUpdated());
		case "resolutiondate":
			return formatTime(dateTimeFormatter, issue.getResolutionDate());
		case "duedate":
			Timestamp dueDate = issue.getDueDate();
			return dueDate == null ? null
					: dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.DATE).format(new Date(dueDate.getTime()));
		default:
			return null;
		}
	}

	private static String getVersionNames(Collection<Version> versions) {
		List<String> names = new ArrayList<String>();
		if (versions != null) {
			for (Version version : versions) {
				names.add(version.getName());
			}
		}
		return getStringRepresentation(names);
	}

	/**
	 * The values' texts joined by commas; "" for an empty collection.
	 */
	public static String getStringRepresentation(Collection<?> collection) {
		StringBuilder value = new StringBuilder();
		if (collection != null) {
			for (Object object : collection) {
				value.append(",").append(object);
			}
		}
		return value.length() > 1 ? value.substring(1) : "";
	}

	/**
	 * The object's text; "" for null.
	 */
	public static String getString(Object object) {
		return object == null ? "" : object.toString();
	}

	/**
	 * Names of the <<name>> parameters in the text, each once, in order of first use. Never null.
	 */
	public static List<String> extractTestParams(String text) {
		LinkedHashSet<String> params = new LinkedHashSet<String>();
		if (text != null) {
			Matcher matcher = TEST_PARAM.matcher(text);
			while (matcher.find()) {
				params.add(matcher.group(1));
			}
		}
		return new ArrayList<String>(params);
	}

	/**
	 * True when the text names at least one <<name>> parameter.
	 */
	public static boolean isTestParamAvailable(String text) {
		return text != null && TEST_PARAM.matcher(text).find();
	}

	/**
	 * A parameter name or value is valid when it is not blank and holds no angle bracket, so
	 * that it can stand inside the <<name>> marker.
	 */
	public static boolean validateTestParamString(String value) {
		return StringUtils.isNotBlank(value) && value.indexOf('<') < 0 && value.indexOf('>') < 0;
	}

	/**
	 * Colours each <<name>> of the text that names a parameter of the scope (wiki markup);
	 * unknown names stay as written.
	 */
	public static String colorTestParams(String text, TestParamService testParamService, Integer scope, Long scopeRefId)
			throws InvalidDataException {
		if (text == null) {
			return null;
		}
		String colored = text;
		for (String paramName : extractTestParams(text)) {
			TestParamOutputBean testParam = testParamService.getTestParamByName(paramName, scope, scopeRefId);
			if (testParam != null) {
				String marker = "<<" + paramName + ">>";
				colored = colored.replace(marker, "{color:" + TEST_PARAM_COLOR + "}" + marker + "{color}");
			}
		}
		return colored;
	}

	/**
	 * The test case can be edited by the user in its current workflow step.
	 */
	public static boolean isTestCaseEditable(Issue issue, IssueManager issueManager, ApplicationUser user) {
		return issue != null && issueManager.isEditable(issue, user);
	}

	/**
	 * Cloning test cases goes through the host's issue factory, which the host always offers.
	 */
	public static boolean isCloneSupported() {
		return ComponentAccessor.getIssueManager() != null;
	}

	private static ApplicationUser getLoggedInUser() {
		return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	}
}
