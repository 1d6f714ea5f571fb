// Stands in for the host's data at start: issue constants, the demo project with versions and components, a few issues.
package standin.issue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import standin.host.HostContext;

@SuppressWarnings("rawtypes")
public final class Seed {
    public static final String PROJECT_KEY = "SYN";
    public static final String PROJECT_NAME = "Synapse Demo";
    /** Where the plug-in's configuration reads the ids of its test case and test plan issue types. */
    static final String TEST_CASE_TYPE_PROPERTY = "synapse.config.issuetype.testcase";
    static final String TEST_PLAN_TYPE_PROPERTY = "synapse.config.issuetype.testplan";

    private Seed() {
    }

    static void load(HostContext ctx, HostConstants constants, HostProjects projects, HostIssueManager issues, HostHistory history) {
        IssueType bug = constants.addIssueType("Bug", "A problem which impairs or prevents the functions of the product.");
        constants.addIssueType("Task", "A task that needs to be done.");
        constants.addIssueType("Sub-task", "The sub-task of the issue.");
        constants.addIssueType("Story", "A user story.");
        constants.addIssueType("Epic", "A big user story that needs to be broken down.");
        IssueType testCase = constants.addIssueType("Test Case", "A test case with its steps.");
        IssueType testPlan = constants.addIssueType("Test Plan", "A plan of test cycles.");
        IssueType requirement = constants.addIssueType("Requirement", "A requirement that test cases cover.");

        constants.addStatus("Open", HostConstants.TO_DO);
        constants.addStatus("In Progress", HostConstants.IN_PROGRESS);
        constants.addStatus("Reopened", HostConstants.TO_DO);
        constants.addStatus("Resolved", HostConstants.COMPLETE);
        constants.addStatus("Closed", HostConstants.COMPLETE);
        constants.addStatus("To Do", HostConstants.TO_DO);
        constants.addStatus("Done", HostConstants.COMPLETE);

        constants.addPriority("Highest", "#d04437");
        Priority high = constants.addPriority("High", "#f15c75");
        constants.addPriority("Medium", "#f79232");
        constants.addPriority("Low", "#707070");
        constants.addPriority("Lowest", "#999999");

        for (String resolution : new String[] { "Fixed", "Won't Fix", "Duplicate", "Incomplete", "Cannot Reproduce", "Done" }) {
            constants.addResolution(resolution);
        }

        ApplicationProperties properties = ctx.get(ApplicationProperties.class);
        if (properties != null) {
            map(properties, TEST_CASE_TYPE_PROPERTY, testCase);
            map(properties, TEST_PLAN_TYPE_PROPERTY, testPlan);
        }

        Project project = projects.createProject(PROJECT_KEY, PROJECT_NAME);
        Version v1 = projects.createVersion(project.getId(), "1.0");
        projects.createVersion(project.getId(), "2.0");
        ProjectComponent backend = projects.createComponent(project.getId(), "Backend");
        ProjectComponent web = projects.createComponent(project.getId(), "Web UI");

        UserManager users = ctx.get(UserManager.class);
        ApplicationUser admin = users == null ? null : users.getUserByName("admin");
        ApplicationUser tester = users == null ? null : users.getUserByName("tester");

        MutableIssue i = issue(issues, project, testCase, "Sign in with a valid password", "Open the sign-in page, enter a valid name and password.", admin);
        i.setAssignee(tester);
        i.setComponent(Collections.singletonList(web));
        i.setFixVersions(Collections.singletonList(v1));
        i.setLabels(new LinkedHashSet<>(Arrays.asList(new Label(null, null, "smoke"), new Label(null, null, "login"))));
        issues.createIssueObject(admin, i);

        i = issue(issues, project, testCase, "Reject a wrong password", "Enter a valid name and a wrong password: the page shows an error.", admin);
        i.setAssignee(tester);
        i.setComponent(Collections.singletonList(web));
        i.setFixVersions(Collections.singletonList(v1));
        issues.createIssueObject(admin, i);

        i = issue(issues, project, testPlan, "Release 1.0 regression", "The regression tests of release 1.0.", admin);
        i.setFixVersions(Collections.singletonList(v1));
        issues.createIssueObject(admin, i);

        i = issue(issues, project, requirement, "Users sign in with a name and a password", "Every user signs in before using the product.", admin);
        i.setComponent(Collections.singletonList(backend));
        issues.createIssueObject(admin, i);

        i = issue(issues, project, requirement, "Lock an account after five failed sign-ins", "The sixth attempt is refused for 15 minutes.", admin);
        i.setComponent(Collections.singletonList(backend));
        issues.createIssueObject(admin, i);

        i = issue(issues, project, bug, "The sign-in page accepts an empty password", "Steps: leave the password empty and press Sign in.", admin);
        i.setPriority(high);
        i.setAssignee(admin);
        i.setAffectedVersions(Collections.singletonList(v1));
        i.setComponent(Collections.singletonList(web));
        Issue created = issues.createIssueObject(admin, i);
        history.createComment(created, tester, "Seen on the test server as well.");
    }

    private static void map(ApplicationProperties properties, String key, IssueConstant type) {
        String current = properties.getString(key);
        if (current == null || current.trim().isEmpty()) {
            properties.setString(key, type.getId());
        }
    }

    private static MutableIssue issue(HostIssueManager issues, Project project, IssueType type, String summary, String description,
            ApplicationUser reporter) {
        MutableIssue issue = issues.getIssue();
        issue.setProjectObject(project);
        issue.setIssueType(type);
        issue.setSummary(summary);
        issue.setDescription(description);
        issue.setReporter(reporter);
        return issue;
    }

    /** When the loader adds one of the plug-in's field types: its field on test cases, unless one of that type exists. */
    static void pluginField(HostFields fields, HostConstants constants, String completeKey, CustomFieldType type) {
        String name;
        if (completeKey.endsWith(":testStepField")) {
            name = "Test Steps";
        } else if (completeKey.endsWith(":testSuiteField")) {
            name = "Test Suites";
        } else if (completeKey.endsWith(":requirementField")) {
            name = "Requirements";
        } else {
            return;
        }
        for (CustomField field : fields.getCustomFieldObjects()) {
            if (field.getCustomFieldType() == type || completeKey.equals(field.getCustomFieldType().getKey())) {
                return;
            }
        }
        IssueType testCase = (IssueType) constants.getIssueConstantByName("IssueType", "Test Case");
        fields.createCustomField(name, name, type, null, null, Collections.singletonList(testCase));
    }
}
