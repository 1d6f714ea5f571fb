/*
 * Tests importing test cases and requirements from uploaded files through the same screens a user
 * steps through: project selection, the upload form, field mapping from the file's columns, and
 * the import itself. The requests go through the test's own HttpClient with a cookie manager,
 * because the import request must see the file uploaded in the earlier mapping request of the same
 * session. The created issues, steps, links and suite members are polled for up to about ten
 * seconds before the asserts run. Each mapping form field is named by a column name and its
 * 1-based position, and its value is the target field.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.service.TestSuiteService;

import standin.services.HostAuthenticationContext;

/** CSV import of test cases and requirements, through the import screens of one session. */
public class TestCaseImportJobTest extends HostTestCase {

    /**
     * Separates the multipart parts; it must not appear anywhere inside an uploaded file's
     * content.
     */
    private static final String BOUNDARY = "----j2boundary";

    @Before
    public void signIn() {
        ((HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext()).setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
    }

    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets a fresh client
     * and its own cookie session.
     */
    private final HttpClient session = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * The client is built without a redirect policy, so redirects come back as they are instead of
     * being followed.
     */
    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return session.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Joins the configured base URL with the path, so the path must start with "/".
     */
    private static URI uri(String path) {
        return URI.create(ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL) + path);
    }

    /**
     * Writes one form-data part per field and then a part named "file" declared as text/csv
     * whatever the file name is, and ends with the closing boundary followed by "--".
     */
    private HttpResponse<String> upload(String path, Map<String, String> fields, String fileName, String content) throws Exception {
        StringBuilder body = new StringBuilder();
        fields.forEach((k, v) -> body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(k)
                .append("\"\r\n\r\n").append(v).append("\r\n"));
        body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: text/csv\r\n\r\n").append(content).append("\r\n--").append(BOUNDARY).append("--\r\n");
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    /**
     * Encodes both keys and values, so names with spaces such as "Expected Result-5" arrive
     * intact.
     */
    private HttpResponse<String> form(String path, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Makes up to 100 rounds with 100 ms sleeps, about ten seconds in all. Each round scans every
     * issue of the project and returns the first one whose summary matches exactly. It returns
     * null if no issue matches before the rounds run out.
     */
    private static Issue waitForIssue(String summary) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Long id : ComponentAccessor.getIssueManager().getIssueIdsForProject(projectId())) {
                Issue issue = ComponentAccessor.getIssueManager().getIssueObject(id);
                if (summary.equals(issue.getSummary())) {
                    return issue;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static long projectId() {
        return ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId();
    }

    @Test
    public void csvFileIsMappedAndImportedAsTestCasesInASuite() throws Exception {
        String pid = String.valueOf(projectId());
        // The project selection page must list the SYN project.
        assertTrue(send(HttpRequest.newBuilder(uri("/secure/ShowTestCaseImportProjectSelection.jspa"))).body().contains("SYN - Synapse Demo"));
        String uploadForm = send(HttpRequest.newBuilder(uri("/secure/CsvShowTestCaseImport.jspa?importProject=" + pid))).body();
        assertTrue(uploadForm, uploadForm.contains("type=\"file\" name=\"file\""));

        // The first data row creates test case "Sign out" in suite path Session/Logout with step
        // 1. The second row has an empty Summary and Test Suite, so it adds step 2 to that same
        // test case.
        String csv = "Summary,Test Suite,Step ID,Step,Expected Result\n"
                + "Sign out,Session/Logout,1,Press Sign out,The sign-in page shows\n"
                + ",,2,Press Back,The sign-in page stays\n";
        HttpResponse<String> mapping = upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid), "cases.csv", csv);
        assertEquals(mapping.body(), 200, mapping.statusCode());
        assertTrue(mapping.body(), mapping.body().contains("<td>Expected Result</td>"));
        // The select names show the naming: "Summary" is column 1 and "Expected Result" is column
        // 5.
        assertTrue(mapping.body(), mapping.body().contains("<select name=\"Summary-1\">") && mapping.body().contains("<select name=\"Expected Result-5\">"));

        // Maps Summary to the system field "summary" and the other columns to the plugin's own
        // field names.
        HttpResponse<String> imported = form("/secure/ImportTestCases.jspa", Map.of("importProject", pid, "Summary-1", "summary",
                "Test Suite-2", "Test Suite", "Step ID-3", "Step ID", "Step-4", "Step", "Expected Result-5", "Expected Result"));
        assertEquals(imported.body(), 200, imported.statusCode());

        Issue testCase = waitForIssue("Sign out");
        assertNotNull(testCase);
        assertEquals("Test Case", testCase.getIssueType().getName());
        TestStepService steps = host.getContainer().getComponentOfType(TestStepService.class);
        // Steps may arrive after the issue does, so this waits until there are two of them.
        for (int i = 0; i < 100 && steps.getTestCaseDetails(testCase.getId()).getTestSteps().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("Press Back", steps.getTestCaseDetails(testCase.getId()).getTestSteps().get(1).getStep());
        String page = get("/browse/" + testCase.getKey()).body();
        // The page must show both suite names from the Session/Logout path.
        assertTrue(page, page.contains("Session") && page.contains("Logout"));
    }

    @Test
    public void testLinkXmlIsConvertedAndImported() throws Exception {
        String pid = String.valueOf(projectId());
        // The XML nests suite Web around suite Profile and holds one test case with two steps; the
        // mapping screen offers its element names as columns.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><testsuite name=\"Web\"><testsuite name=\"Profile\">"
                + "<testcase internalid=\"7\" name=\"Change the e-mail address\"><summary>A new address is kept</summary><preconditions>Signed in</preconditions><steps>"
                + "<step><step_number>1</step_number><actions>Open the profile</actions><expectedresults>The form shows</expectedresults></step>"
                + "<step><step_number>2</step_number><actions>Save a new address</actions><expectedresults>The address is kept</expectedresults></step>"
                + "</steps></testcase></testsuite></testsuite>";
        HttpResponse<String> mapping = upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid), "testlink.xml", xml);
        assertTrue(mapping.body(), mapping.body().contains("<td>expectedresults</td>"));
        // Positions follow the converted columns: name is 1 and expectedresults is 6. The summary
        // element goes to the description, and preconditions are left unmapped.
        HttpResponse<String> imported = form("/secure/ImportTestCases.jspa", Map.of("importProject", pid, "name-1", "summary",
                "summary-2", "description", "testsuite-3", "Test Suite", "step_number-4", "Step ID", "actions-5", "Step",
                "expectedresults-6", "Expected Result"));
        assertEquals(imported.body(), 200, imported.statusCode());
        Issue testCase = waitForIssue("Change the e-mail address");
        assertNotNull(testCase);
        assertEquals("A new address is kept", testCase.getDescription());
        TestStepService steps = host.getContainer().getComponentOfType(TestStepService.class);
        for (int i = 0; i < 100 && steps.getTestCaseDetails(testCase.getId()).getTestSteps().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("The address is kept", steps.getTestCaseDetails(testCase.getId()).getTestSteps().get(1).getExpectedResult());
        // The nested suites show on the page as the path Web/Profile.
        assertTrue(get("/browse/" + testCase.getKey()).body().contains("Web/Profile"));
    }

    @Test
    public void wrongFileOrMappingIsRefused() throws Exception {
        String pid = String.valueOf(projectId());
        // A .txt file is refused even though its content is valid CSV.
        HttpResponse<String> text = upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid), "cases.txt", "Summary\nx\n");
        assertTrue(text.body(), text.body().contains("Invalid file."));
        // The upload itself is valid, but the import maps only Step, so the summary check fails.
        upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid), "cases.csv", "Summary,Step\nNo summary mapped,x\n");
        HttpResponse<String> unmapped = form("/secure/ImportTestCases.jspa", Map.of("importProject", pid, "Step-2", "Step"));
        assertTrue(unmapped.body(), unmapped.body().contains("Summary is required."));
    }

    @Test
    public void requirementsAndLinkedTestCasesAreImported() throws Exception {
        get("/secure/ShowConfiguration.jspa"); // maps the requirement and bug issue types
        String pid = String.valueOf(projectId());
        upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid), "mixed.csv",
                "Kind,Summary,Covers\nRequirement,Export the audit log,\nTest Case,Download the audit log,0\nRequirement,Keep the audit log,\n");
        HttpResponse<String> imported = form("/secure/ImportTestCases.jspa", Map.of("importProject", pid, "Kind-1", "Synapse Issue Type",
                "Summary-2", "summary", "Covers-3", "Synapse Issue Link"));
        assertEquals(imported.body(), 200, imported.statusCode());
        // a requirement on the last row is read once
        assertTrue(imported.body(), imported.body().contains("Records read: 3"));
        Issue requirement = waitForIssue("Export the audit log");
        assertEquals("Requirement", waitForIssue("Keep the audit log").getIssueType().getName());
        Issue testCase = waitForIssue("Download the audit log");
        assertEquals("Requirement", requirement.getIssueType().getName());
        assertEquals("Test Case", testCase.getIssueType().getName());
        TestCaseToRequirementLinkService links = host.getContainer().getComponentOfType(TestCaseToRequirementLinkService.class);
        // The link may be stored after the issue is created, so this polls until the test case has
        // one.
        for (int i = 0; i < 100 && links.getRequirementIds(testCase).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(requirement.getId()), links.getRequirementIds(testCase));
    }

    @Test
    public void rowWithNoSummaryOrKeyThatContinuesNothingIsRefused() throws Exception {
        String pid = String.valueOf(projectId());
        // A requirement row with an empty summary has nothing to continue, so the import is
        // refused.
        upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid), "mixed.csv",
                "Kind,Summary\nTest Case,Archive the audit log\nRequirement,\n");
        HttpResponse<String> requirement = form("/secure/ImportTestCases.jspa", Map.of("importProject", pid, "Kind-1", "Synapse Issue Type",
                "Summary-2", "summary"));
        assertTrue(requirement.body(), requirement.body().contains("Summary is required."));
        // A row holding only a step, placed after a requirement, is refused too, because it does
        // not continue a test case.
        upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid), "mixed.csv",
                "Kind,Summary,Step\nRequirement,Archive the audit log,\n,,Open the archive\n");
        HttpResponse<String> step = form("/secure/ImportTestCases.jspa", Map.of("importProject", pid, "Kind-1", "Synapse Issue Type",
                "Summary-2", "summary", "Step-3", "Step"));
        assertTrue(step.body(), step.body().contains("Summary is required."));
    }

    @Test
    public void columnMappedToASelectListSetsTheChosenOption() throws Exception {
        CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
        // Creates a select list field Risk with the single option "High", with a sequence of 1 and
        // no parent option.
        CustomField risk = fields.createCustomField("Risk", "", fields.getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:select"),
                null, null, null);
        ComponentAccessor.getComponent(OptionsManager.class).createOption(risk.getRelevantConfig(null), null, 1L, "High");
        String pid = String.valueOf(projectId());
        upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid), "risk.csv", "Summary,Risk\nLock the admin account,High\n");
        form("/secure/ImportTestCases.jspa", Map.of("importProject", pid, "Summary-1", "summary", "Risk-2", "Risk"));
        Issue created = waitForIssue("Lock the admin account");
        assertNotNull(created);
        Object value = issue(created.getKey()).getCustomFieldValue(risk);
        // Compares the option's text, and gives null when the field is unset, so a missing value
        // fails the equality check instead of throwing.
        assertEquals("High", value == null ? null : ((Option) value).getValue());
    }

    @Test
    public void keylessRowOfAKeyedFileIsCreated() throws Exception {
        String pid = String.valueOf(projectId());
        // The first row names the existing SYN-1 and the second row has no key; only the keyless
        // row is expected to become a new issue.
        upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid), "keyed.csv",
                "Key,Summary\nSYN-1,Sign in with a valid password\n,Sign in with a passkey\n");
        form("/secure/ImportTestCases.jspa", Map.of("importProject", pid, "Key-1", "issuekey", "Summary-2", "summary"));
        Issue created = waitForIssue("Sign in with a passkey");
        assertNotNull(created);
        // With no issue type column mapped, the created issue is a Test Case.
        assertEquals("Test Case", created.getIssueType().getName());
    }

    @Test
    public void importStartedFromASuiteFillsThatSuite() throws Exception {
        String pid = String.valueOf(projectId());
        TestSuiteService suites = host.getContainer().getComponentOfType(TestSuiteService.class);
        // Creates a root suite for the import to fill. Its id has to travel through the upload
        // form, the mapping page and the import form, each of which the test checks or sends.
        int suite = suites.addRootTestSuite(projectId(), "Imported here").getID();
        String uploadForm = send(HttpRequest.newBuilder(uri("/secure/CsvShowTestCaseImport.jspa?importProject=" + pid
                + "&source=testsuite&testSuiteId=" + suite))).body();
        assertTrue(uploadForm, uploadForm.contains("name=\"testSuiteId\" value=\"" + suite + "\""));
        HttpResponse<String> mapping = upload("/secure/ShowTestCaseImportFieldMapping.jspa", Map.of("importProject", pid,
                "testSuiteId", String.valueOf(suite)), "one.csv", "Summary\nPrint the audit log\n");
        assertTrue(mapping.body(), mapping.body().contains("name=\"testSuiteId\" value=\"" + suite + "\""));
        form("/secure/ImportTestCases.jspa", Map.of("importProject", pid, "testSuiteId", String.valueOf(suite), "Summary-1", "summary"));
        assertNotNull(waitForIssue("Print the audit log"));
        // Suite membership may arrive after the issue does, so this polls until the suite has a
        // member.
        for (int i = 0; i < 100 && suites.getTestCasesForTestSuite(suite).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("Print the audit log", suites.getTestCasesForTestSuite(suite).get(0).getSummary());
    }
}
