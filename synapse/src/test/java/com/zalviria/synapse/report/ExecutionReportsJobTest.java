/*
 * Builds shared data once as admin: a new Low-priority bug, one step on SYN-1, plan members with
 * only SYN-1 assigned, three cycles with runs and bugs, and a suite holding SYN-1. Static fields
 * carry the cycle and suite ids and the new bug's key from the setup hook into the tests, which
 * put them into query strings. Each test fetches the show, generate and export endpoints over
 * HTTP, passes the body through ok(), and checks HTML, CSV or XLS fragments. run() finds a run id
 * by cycle and test case, so it can only be called once the cycle holds runs.
 */
package com.zalviria.synapse.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.TestCycleJobTest;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.service.TestSuiteService;

/**
 * Test cycle, test plan execution, test suite and defect matrix reports, each shown, generated and
 * exported over HTTP from made-up runs. Plan SYN-3 holds SYN-1 (tester "tester", one step) and SYN-2 (no tester):
 * Cycle A: SYN-1 Passed, SYN-2 Failed with bugs SYN-6 (High) and a new Low bug; Cycle B: SYN-1 Blocked with SYN-6,
 * SYN-2 Not Tested; Cycle C is never started (Draft) and has runs added directly. Suite "Login" holds SYN-1.
 */
public class ExecutionReportsJobTest extends HostTestCase {
    /**
     * Cycle ids set in makeRuns; the tests append them as the testCycle parameter.
     */
    private static int cycleA;
    private static int cycleB;
    /**
     * Id of the "Login" suite, sent as the testSuite parameter.
     */
    private static int suite;
    /**
     * The bug's key is given at creation, so tests compare against this field rather than a fixed
     * key.
     */
    private static String lowBug;

    @BeforeClass
    public static void makeRuns() throws Exception {
        // Setup runs as admin; this is why the reports show "Administrator" in the executed-by
        // column.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        // Issue types are set up and the config cache flushed before any bug, member, cycle or run
        // is created.
        component(ConfigService.class).setupIssueTypes();
        component(SynapseConfig.class).flushConfigCache();
        Issue plan = issue("SYN-3");
        // The new bug takes the plan's project and SYN-6's issue type, so it is the same kind of
        // issue as SYN-6.
        MutableIssue bug = ComponentAccessor.getIssueFactory().getIssue();
        bug.setProjectObject(plan.getProjectObject());
        bug.setIssueType(issue("SYN-6").getIssueType());
        bug.setSummary("The error text is cut off");
        // Low is looked up by name; findFirst().get() throws NoSuchElementException if no priority
        // has that name. This gives the defect matrix a second priority column next to SYN-6's
        // High.
        bug.setPriority(ComponentAccessor.getConstantsManager().getPriorities().stream().filter(p -> p.getName().equals("Low")).findFirst().get());
        // The creating user is the logged-in admin; only the resulting key is kept.
        lowBug = ComponentAccessor.getIssueManager().createIssueObject(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), bug).getKey();

        // Only SYN-1 gets a step, so SYN-2's runs export the no-steps note instead of step
        // columns.
        TestStepInputBean step = new TestStepInputBean();
        step.setTcId(issue("SYN-1").getId());
        step.setStep("Open the sign-in page");
        step.setExpectedResult("The form shows");
        component(TestStepService.class).addStep(step, false);
        // The first returned member is taken to be SYN-1, the first key in the list.
        List<TestPlanMemberOutputBean> members = component(TestPlanMemberService.class).addMembers(plan.getId(), Arrays.asList("SYN-1", "SYN-2"));
        // Only SYN-1 gets a tester; SYN-2 stays unassigned, which the includeUnassigned and tester
        // filters rely on.
        component(TestPlanMemberService.class).assignTestPlanMember(members.get(0).getID(), "tester");

        TestCycleService cycles = component(TestCycleService.class);
        TestRunService runs = component(TestRunService.class);
        // The cycle is started before run() is called, since run() looks the runs up in the cycle
        // and fails when none match.
        cycleA = cycles.addCycle(plan.getId(), "Cycle A", null, null, null, null).getID();
        cycles.progressCycleWorkflow(cycleA, "Start");
        runs.updateTestRunStatus(run(cycleA, "SYN-1"), "Passed");
        runs.updateTestRunStatus(run(cycleA, "SYN-2"), "Failed");
        // Both bugs go on SYN-2's Failed run in Cycle A, so the CSV lists them together and the
        // matrix counts one High and one Low.
        runs.addTestRunBug(run(cycleA, "SYN-2"), issue("SYN-6").getId(), "");
        runs.addTestRunBug(run(cycleA, "SYN-2"), issue(lowBug).getId(), "");
        cycleB = cycles.addCycle(plan.getId(), "Cycle B", null, null, null, null).getID();
        cycles.progressCycleWorkflow(cycleB, "Start");
        // SYN-2 is left untouched in Cycle B, so its run stays Not Tested.
        runs.updateTestRunStatus(run(cycleB, "SYN-1"), "Blocked");
        runs.addTestRunBug(run(cycleB, "SYN-1"), issue("SYN-6").getId(), "");
        // Cycle C is never started; a run for SYN-1's member is added to it directly, and the plan
        // execution report's header shows only Cycle A and Cycle B.
        int cycleC = cycles.addCycle(plan.getId(), "Cycle C", null, null, null, null).getID();
        runs.createTestRun(members.get(0).getID(), cycleC, true);

        TestSuiteService suites = component(TestSuiteService.class);
        // The suite holds SYN-1 only, so SYN-2 must not appear in any suite report.
        suite = suites.addRootTestSuite(plan.getProjectObject().getId(), "Login").getID();
        suites.addMember(suite, issue("SYN-1").getId(), TestSuiteMemberTypeEnum.TESTCASE);
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
    }

    @Test
    public void testCycleReportShowsGeneratesAndExportsTheCycleRuns() throws Exception {
        // The form must offer SYN-3 as a plan option, shown with its key and summary.
        assertTrue(ok(get("/secure/ShowTestCycleReport.jspa?projectKey=SYN")).contains("<option value=\"SYN-3\">SYN-3 Release 1.0 regression</option>"));
        String page = ok(get("/secure/GenerateTestCycleReport.jspa?projectKey=SYN&testPlanKey=SYN-3&testCycle=" + cycleA));
        assertTrue(page, page.contains("<p>Test cycle: Cycle A</p>"));
        // (?s) lets . span line breaks; the last checked cell is matched by a date pattern (two
        // digits, slash, three-letter month, slash, two digits, space) because the execution time
        // varies.
        assertTrue(page, page.matches("(?s).*SYN-1</a></td><td>Sign in with a valid password</td><td>Passed</td><td>Tester</td><td>Administrator</td><td>\\d\\d/[A-Z][a-z]{2}/\\d\\d .*"));
        assertTrue(page, page.contains("SYN-2</a></td><td>Reject a wrong password</td><td>Failed</td><td></td><td>Administrator</td>"));

        String csv = ok(get("/secure/ExportTestCycleReport.jspa?projectKey=SYN&testPlanKey=SYN-3&testCycle=" + cycleA));
        // Splitting on \r?\n accepts both CRLF and LF endings; 3 rows are the header plus one per
        // run in the cycle.
        String[] rows = csv.split("\r?\n");
        assertEquals(csv, 3, rows.length);
        // The header begins with a byte-order mark, U+FEFF.
        assertTrue(rows[0].startsWith("\uFEFFTest Case,Result,Tester,Executed by,"));
        assertTrue(csv, rows[1].startsWith("SYN-1 Sign in with a valid password,Passed,Tester,Administrator,"));
        // After the run's own columns comes one block per step: step number 1, its text, expected
        // result, its own status Not Tested, then its bug and attachment columns.
        assertTrue(csv, rows[1].endsWith(",No bugs,No attachments.,,Manual,,1,Open the sign-in page,The form shows,Not Tested,,No bugs,No attachments."));
        // A run without steps is still exported, with the no-steps note in place of its steps.
        assertTrue(csv, rows[2].startsWith("SYN-2 Reject a wrong password,Failed,,Administrator,"));
        // The run's bugs share one cell, separated by a space, SYN-6 first.
        assertTrue(csv, rows[2].endsWith(",SYN-6 " + lowBug + ",No attachments.,,Manual,No test steps."));
    }

    @Test
    public void testCycleReportAddsChosenFieldsAndAsksForACycle() throws Exception {
        // The generate action takes the extra field as jiraFields, while the export below takes
        // selectedJiraFields.
        String page = ok(get("/secure/GenerateTestCycleReport.jspa?projectKey=SYN&testPlanKey=SYN-3&jiraFields=components&testCycle=" + cycleB));
        assertTrue(page, page.contains("<th>Component/s</th>"));
        assertTrue(page, page.contains("<td>Blocked</td><td>Tester</td>"));
        // SYN-1's component value appears as the row's last cell, under the added Component/s
        // header.
        assertTrue(page, page.contains("<td>Web UI</td></tr>"));
        String csv = ok(get("/secure/ExportTestCycleReport.jspa?projectKey=SYN&testPlanKey=SYN-3&selectedJiraFields=components&testCycle=" + cycleB));
        // In the CSV the component goes after the Manual column and before the empty column that
        // precedes the step number.
        assertTrue(csv, csv.contains(",Manual,Web UI,,1,Open the sign-in page,"));

        // A cycle id of -1 counts as no choice: the prompt shows and no table is drawn.
        String input = ok(get("/secure/GenerateTestCycleReport.jspa?projectKey=SYN&testPlanKey=SYN-3&testCycle=-1"));
        assertTrue(input, input.contains("Select a test cycle."));
        assertFalse(input, input.contains("<table"));
    }

    @Test
    public void testCycleReportShowsACycleWithoutRuns() throws Exception {
        // A fresh plan is made so that the new cycle has no runs; the cycle is created through the
        // form and then looked up by name for its id.
        Issue plan = TestCycleJobTest.newPlan("Empty plan", false);
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + plan.getId(), "cycleName", "Empty cycle"));
        int cycle = component(TestCycleService.class).getCycleByName(plan.getId(), "Empty cycle").getID();
        String page = ok(get("/secure/GenerateTestCycleReport.jspa?projectKey=SYN&testPlanKey=" + plan.getKey() + "&testCycle=" + cycle));
        // A cycle with no runs still renders its title line.
        assertTrue(page, page.contains("<p>Test cycle: Empty cycle</p>"));
    }

    @Test
    public void testPlanExecutionReportShowsEachCaseAcrossStartedCycles() throws Exception {
        assertTrue(ok(get("/secure/ShowTestPlanExecutionReport.jspa?projectKey=SYN")).contains("<option value=\"SYN-3\">"));
        // runStatus=All with includeUnassigned=true keeps every member, with one column per
        // started cycle.
        String page = ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-3&runStatus=All&includeUnassigned=true"));
        // The draft Cycle C is left out.
        assertTrue(page, page.contains("<th>Cycle A</th><th>Cycle B</th></tr>"));
        // Each cell is the result, then the tester's display name, then a space; SYN-2's
        // unassigned cells therefore end in two spaces.
        assertTrue(page, page.contains("SYN-1</a></td><td>Sign in with a valid password</td><td>Passed Tester </td><td>Blocked Tester </td></tr>"));
        assertTrue(page, page.contains("SYN-2</a></td><td>Reject a wrong password</td><td>Failed  </td><td>Not Tested  </td></tr>"));
        String xls = ok(get("/secure/ExportTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-3&runStatus=All&includeUnassigned=true"));
        // Whitespace is collapsed because the export spreads cells over lines; there the tester's
        // name is in parentheses.
        assertTrue(xls, xls.replaceAll("\\s+", " ").contains("<td>SYN-1</td><td>Sign in with a valid password</td> <td>Passed (Tester) </td> <td>Blocked (Tester) </td>"));
        assertTrue(xls, xls.contains("<td>SYN-2</td>"));

        // The project page must link to the plan execution report form.
        String panel = ok(get("/browse/SYN?projectKey=SYN"));
        assertTrue(panel, panel.contains("href=\"/secure/ShowTestPlanExecutionReport.jspa?projectKey=SYN\""));
    }

    @Test
    public void testPlanExecutionReportFiltersByResultTesterAndAssignment() throws Exception {
        // Without "include unassigned", only cases with a tester on a matching run count.
        String assigned = ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-3&runStatus=All"));
        assertTrue(assigned, assigned.contains("browse/SYN-1\""));
        assertFalse(assigned, assigned.contains("browse/SYN-2\""));
        // Failed only: SYN-1 never failed, SYN-2 failed unassigned; non-matching cells are emptied.
        String failed = ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-3&runStatus=Failed&includeUnassigned=true"));
        assertFalse(failed, failed.contains("browse/SYN-1\""));
        // In SYN-2's row the matching Cycle A cell is kept and Cycle B's Not Tested cell is
        // emptied.
        assertTrue(failed, failed.contains("<td>Failed  </td><td></td></tr>"));
        // Blocked for "tester" keeps only SYN-1, whose Cycle B run was blocked; its Cycle A cell
        // before it is emptied.
        String byTester = ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-3&runStatus=Blocked&tester=tester"));
        assertTrue(byTester, byTester.contains("<td></td><td>Blocked Tester </td></tr>"));
        // every cycle's non-matching cell is emptied, also after the matching one
        String passed = ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-3&runStatus=Passed&tester=tester"));
        assertTrue(passed, passed.contains("<td>Passed Tester </td><td></td></tr>"));

        // Each request misses or spoils one input: an unknown tester, no runStatus, a key that is
        // a test case, an empty key and a key with no issue each give their own message.
        assertTrue(ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-3&runStatus=All&tester=nobody")).contains("Select a tester."));
        assertTrue(ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-3")).contains("Select a result."));
        assertTrue(ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-1&runStatus=All")).contains("The issue is not a test plan."));
        assertTrue(ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=&runStatus=All")).contains("<p>Select a test plan.</p>"));
        assertTrue(ok(get("/secure/GenerateTestPlanExecutionReport.jspa?projectKey=SYN&testPlanKey=SYN-99&runStatus=All")).contains("<p>No test plan found.</p>"));
    }

    @Test
    public void testSuiteReportShowsTheSuiteCasesInEachCycle() throws Exception {
        // This form lists projects; the project for the report is sent separately as
        // selectedProjectKey.
        assertTrue(ok(get("/secure/ShowTestSuiteReport.jspa?projectKey=SYN")).contains("<option value=\"SYN\">SYN - Synapse Demo</option>"));
        String page = ok(get("/secure/GenerateTestSuiteReport.jspa?projectKey=SYN&selectedProjectKey=SYN&testPlan=SYN-3&testSuite=" + suite));
        assertTrue(page, page.contains("<p>Test suite: Login</p>"));
        // Rows start with the cycle name; the last cell holds the run's bug links and is empty for
        // Cycle A's Passed run.
        assertTrue(page, page.contains("<td>Cycle A</td><td><a href=\"/browse/SYN-1\">SYN-1</a></td><td>Sign in with a valid password</td><td>Passed</td><td>Tester</td><td></td></tr>"));
        assertTrue(page, page.contains("<td>Cycle B</td><td><a href=\"/browse/SYN-1\">SYN-1</a></td><td>Sign in with a valid password</td><td>Blocked</td><td>Tester</td><td><a href=\"/browse/SYN-6\">SYN-6</a> </td></tr>"));
        // SYN-2 ran in both cycles but is not in the suite, so it is absent.
        assertFalse(page, page.contains("SYN-2"));
        String xls = ok(get("/secure/ExportTestSuiteReport.jspa?projectKey=SYN&selectedProjectKey=SYN&testPlan=SYN-3&testSuite=" + suite));
        // The export groups runs under a heading with the cycle name and the cycle's status.
        assertTrue(xls, xls.contains("<h3>Cycle B (Active)</h3>"));
        assertTrue(xls, xls.contains("<tr><td>SYN-1</td><td>Sign in with a valid password</td><td>Blocked</td><td>Tester</td><td>SYN-6 </td></tr>"));
        assertFalse(xls, xls.contains("SYN-2"));
    }

    @Test
    public void testSuiteReportKeepsToTheChosenCyclesAndNeedsASuite() throws Exception {
        // One testCycle value limits the report to Cycle A, so Cycle B's Blocked run is absent.
        String page = ok(get("/secure/GenerateTestSuiteReport.jspa?projectKey=SYN&selectedProjectKey=SYN&testPlan=SYN-3&testSuite=" + suite + "&testCycle=" + cycleA));
        assertTrue(page, page.contains("<p>Test cycles: Cycle A; </p>"));
        assertTrue(page, page.contains("<td>Passed</td>"));
        assertFalse(page, page.contains("Blocked"));
        // the form offers the plan's cycles, each chosen one sent as its own value
        String form = ok(get("/secure/ShowTestSuiteReport.jspa?projectKey=SYN"));
        // The form groups cycles by plan key, Cycle A's option directly followed by Cycle B's.
        assertTrue(form, form.contains("<optgroup label=\"SYN-3\">\n<option value=\"" + cycleA + "\">Cycle A</option>\n<option value=\"" + cycleB + "\">Cycle B</option>"));
        // Several cycles are sent by repeating testCycle; the header lists each followed by "; ".
        String both = ok(get("/secure/GenerateTestSuiteReport.jspa?projectKey=SYN&selectedProjectKey=SYN&testPlan=SYN-3&testSuite=" + suite + "&testCycle=" + cycleA + "&testCycle=" + cycleB));
        assertTrue(both, both.contains("<p>Test cycles: Cycle A; Cycle B; </p>"));
        // A suite id of -1 counts as missing and yields the required-fields message.
        assertTrue(ok(get("/secure/GenerateTestSuiteReport.jspa?projectKey=SYN&selectedProjectKey=SYN&testPlan=SYN-3&testSuite=-1")).contains("Please enter all required fields"));
    }

    @Test
    public void defectMatrixCountsTheCycleBugsByAxis() throws Exception {
        assertTrue(ok(get("/secure/ShowDefectMatrixReport.jspa?projectKey=SYN")).contains("<option value=\"priority\">Priority</option>"));
        // The query ends in testCycle= so that a cycle id can be appended.
        String query = "projectKey=SYN&selectedProjectKey=SYN&testPlan=SYN-3&xAxis=priority&yAxis=status&testCycle=";
        String page = ok(get("/secure/GenerateDefectMatrixReport.jspa?" + query + cycleA));
        // The order of the High and Low columns is not fixed, so either is accepted.
        assertTrue(page, page.contains("<tr><th>Status / Priority</th><th>High</th><th>Low</th></tr>")
                || page.contains("<tr><th>Status / Priority</th><th>Low</th><th>High</th></tr>"));
        // Each cell gives the count, then a link to each bug counted.
        assertTrue(page, page.contains("<td>1 <a href=\"/browse/SYN-6\">SYN-6</a></td>"));
        assertTrue(page, page.contains("<td>1 <a href=\"/browse/" + lowBug + "\">" + lowBug + "</a></td>"));
        String xls = ok(get("/secure/ExportDefectMatrixReport.jspa?" + query + cycleA));
        // In the export the Open row counts one bug under each priority; a list of the bugs with
        // summary and status follows.
        assertTrue(xls, xls.contains("<tr><th>Open</th><td>1</td><td>1</td></tr>"));
        assertTrue(xls, xls.contains("<tr><td>SYN-6</td><td>The sign-in page accepts an empty password</td><td>Open</td></tr>"));
    }

    @Test
    public void defectMatrixTakesOnlyTheChosenCycleAndNeedsBothAxes() throws Exception {
        // Only Cycle B's bug, SYN-6, is counted, so there is a single component column and no Low
        // bug.
        String page = ok(get("/secure/GenerateDefectMatrixReport.jspa?projectKey=SYN&selectedProjectKey=SYN&testPlan=SYN-3&xAxis=components&yAxis=assignee&testCycle=" + cycleB));
        assertTrue(page, page.contains("<tr><th>Assignee / Component/s</th><th>Web UI</th></tr>"));
        // Assignee rows are headed by the user name, not the display name.
        assertTrue(page, page.contains("<tr><th>admin</th><td>1 <a href=\"/browse/SYN-6\">SYN-6</a></td></tr>"));
        assertFalse(page, page.contains(lowBug));
        // Leaving out yAxis yields the fill-in message.
        assertTrue(ok(get("/secure/GenerateDefectMatrixReport.jspa?projectKey=SYN&selectedProjectKey=SYN&testPlan=SYN-3&xAxis=priority&testCycle=" + cycleB))
                .contains("Fill in all required fields."));
    }




    private static int run(int cycle, String testCase) throws Exception {
        // Each call fetches the cycle's runs again and compares the test case's issue id.
        for (TestRunOutputBean run : component(TestRunService.class).getTestRuns(cycle)) {
            if (run.getTestCaseId().equals(issue(testCase).getId())) {
                return run.getID();
            }
        }
        // Reaching here in setup makes the whole class fail before any test.
        throw new AssertionError("no run of " + testCase);
    }
}
