/*
 * Integration tests that drive a running host over HTTP and check fragments of the returned HTML,
 * JSON-wrapped HTML, CSV and spreadsheet output of the traceability and requirement coverage
 * reports. makeRuns builds the shared fixture once, before any test, by calling the services
 * directly: it links test cases to requirements, adds the plan's members, and creates two started
 * cycles with run results and a bug. The static cycleA and cycleB ids it records are read by the
 * coverage tests. The ad-hoc test adds a run and a bug to the same host, so assertions use
 * contains rather than full equality where the data can grow.
 */
package com.zalviria.synapse.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

/**
 * Traceability (search, trace, exports, lists) and the requirement coverage report. Requirement SYN-4
 * is covered by SYN-1 and SYN-2, SYN-5 by SYN-2. Plan SYN-3: Cycle A: SYN-1 Passed (tester "tester"), SYN-2 Failed
 * with bug SYN-6; Cycle B: both Passed.
 */
public class RequirementReportsJobTest extends HostTestCase {
    /**
     * Encoded once by q so it can be pasted into query strings; ORDER BY key ASC puts SYN-4 before
     * SYN-5, which the paging test relies on.
     */
    private static final String REQ_JQL = q("project = SYN AND issuetype = Requirement ORDER BY key ASC");
    /**
     * The issue type name has a space, so it is quoted inside the JQL.
     */
    private static final String PLAN_JQL = q("project = SYN AND issuetype = \"Test Plan\"");
    /**
     * Cycle ids are filled in by makeRuns and sent as the testCycle parameter of the coverage
     * report.
     */
    private static int cycleA;
    private static int cycleB;

    @BeforeClass
    public static void makeRuns() throws Exception {
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        component(ConfigService.class).setupIssueTypes();
        // The cache is flushed right after the issue types are set up, so later calls do not read
        // configuration cached before that setup.
        component(SynapseConfig.class).flushConfigCache();
        component(TestCaseToRequirementLinkService.class).linkRequirement("SYN-1", Arrays.asList("SYN-4"));
        component(TestCaseToRequirementLinkService.class).linkRequirement("SYN-2", Arrays.asList("SYN-4", "SYN-5"));
        Issue plan = issue("SYN-3");
        // Only the first member returned by addMembers is kept and assigned to "tester"; the CSV
        // row for SYN-1 expects the display name Tester, while SYN-2 rows show an empty tester.
        List<Integer> members = Arrays.asList(component(TestPlanMemberService.class).addMembers(plan.getId(), Arrays.asList("SYN-1", "SYN-2")).get(0).getID());
        component(TestPlanMemberService.class).assignTestPlanMember(members.get(0), "tester");
        TestCycleService cycles = component(TestCycleService.class);
        TestRunService runs = component(TestRunService.class);
        // The four nulls leave the cycle's optional fields unset; only the new cycle's id is kept.
        cycleA = cycles.addCycle(plan.getId(), "Cycle A", null, null, null, null).getID();
        // Each cycle is started before any of its run statuses are set, in the same order for both
        // cycles.
        cycles.progressCycleWorkflow(cycleA, "Start");
        runs.updateTestRunStatus(run(cycleA, "SYN-1"), "Passed");
        runs.updateTestRunStatus(run(cycleA, "SYN-2"), "Failed");
        // The bug is attached to the failed run only, so the bug columns below show SYN-6 next to
        // SYN-2 in Cycle A.
        runs.addTestRunBug(run(cycleA, "SYN-2"), issue("SYN-6").getId(), "");
        cycleB = cycles.addCycle(plan.getId(), "Cycle B", null, null, null, null).getID();
        cycles.progressCycleWorkflow(cycleB, "Start");
        runs.updateTestRunStatus(run(cycleB, "SYN-1"), "Passed");
        runs.updateTestRunStatus(run(cycleB, "SYN-2"), "Passed");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
    }

    @Test
    public void traceabilitySearchesTracesAndExports() throws Exception {
        String panel = ok(get("/browse/SYN?projectKey=SYN"));
        assertTrue(panel, panel.contains("id=\"traceability-report-project-page-panel\">\n<h2>Synapse Demo</h2>"));

        // Without rptType, the report lists each requirement with its number of covering test
        // cases: 2 for SYN-4 and 1 for SYN-5.
        String requirements = ok(get("/rest/synapse/1.0/traceability/search?pageSize=10&startIndex=0&reqJql=" + REQ_JQL + "&tpJql=" + PLAN_JQL));
        assertTrue(requirements, requirements.contains("SYN-4</a></td><td>Users sign in with a name and a password</td><td>Open</td><td>2</td>"));
        // The body is HTML inside a JSON string, so escaped quotes are undone first. The Java
        // literal \\\\n becomes the regex \\n, which matches a backslash followed by n, the JSON
        // form of a newline; (?s) lets .* span lines.
        assertTrue(requirements, requirements.replace("\\\"", "\"").matches("(?s).*SYN-4</a>.*?<td>2</td>\\\\n<td><a href=\"[^\"]*/browse/SYN-6\">SYN-6</a> </td></tr>.*"));
        assertTrue(requirements, requirements.contains("SYN-5</a></td><td>Lock an account after five failed sign-ins</td><td>Open</td><td>1</td>"));
        // Matrix mode gives each test case one coloured span per cycle, with the colour carried as
        // a hex code in the class attribute.
        String matrix = ok(get("/rest/synapse/1.0/traceability/search?pageSize=10&startIndex=0&rptType=Matrix&reqJql=" + REQ_JQL + "&tpJql=" + PLAN_JQL));
        assertTrue(matrix, matrix.contains("SYN-1</a></td>\\n<td><span class=\\\"#00875a\\\">Cycle A: Passed</span> <span class=\\\"#00875a\\\">Cycle B: Passed</span>"));
        assertTrue(matrix, matrix.contains("Cycle A: Failed</span> <span class=\\\"#00875a\\\">Cycle B: Passed</span>"));

        String requirement = ok(get("/rest/synapse/1.0/traceability/traceRequirement/" + issue("SYN-4").getId() + "?tpJql=" + PLAN_JQL));
        assertTrue(requirement, requirement.contains("SYN-1</a></td><td>Sign in with a valid password</td>"));
        assertTrue(requirement, requirement.contains("SYN-2</a></td><td>Reject a wrong password</td>"));
        String testCase = ok(get("/rest/synapse/1.0/traceability/traceTestCase/" + issue("SYN-2").getId() + "?tpJql=" + PLAN_JQL));
        // SYN-2 has no tester, so the cell after the red Failed status is empty, and the bug link
        // follows it.
        assertTrue(testCase, testCase.contains("<td>Cycle A</td><td><span class=\\\"#de350b\\\">Failed</span></td><td></td>\\n<td><a href=\\\"http"));
        assertTrue(testCase, testCase.contains("/browse/SYN-6\\\">SYN-6</a>"));
        assertTrue(testCase, testCase.contains("<td>Cycle B</td><td><span class=\\\"#00875a\\\">Passed</span></td>"));

        // export=data returns CSV. In the SYN-4 row, SYN-1's Cycle B run is Passed by Tester; in
        // the SYN-5 row, SYN-2's Cycle A run is Failed, with an empty tester and then SYN-6's key,
        // summary, status and resolution.
        String csv = ok(get("/plugins/servlet/traceabilityReportExport?export=data&reqJql=" + REQ_JQL + "&tpJql=" + PLAN_JQL));
        assertTrue(csv, csv.startsWith("Requirement Key,Requirement Summary,Requirement Priority,Requirement Status,Test Case Key,"));
        assertTrue(csv, csv.contains("SYN-4,Users sign in with a name and a password,Medium,Open,SYN-1,Sign in with a valid password,SYN-3,Release 1.0 regression,Open,Cycle B,,,,,Passed,Tester"));
        assertTrue(csv, csv.contains("SYN-5,Lock an account after five failed sign-ins,Medium,Open,SYN-2,Reject a wrong password,SYN-3,Release 1.0 regression,Open,Cycle A,,,,,Failed,,SYN-6,The sign-in page accepts an empty password,Open,Unresolved"));
        // Without the export parameter, the servlet returns an HTML table whose plan header names
        // its cycles.
        String xls = ok(get("/plugins/servlet/traceabilityReportExport?reqJql=" + REQ_JQL + "&tpJql=" + PLAN_JQL));
        assertTrue(xls, xls.contains("<th>SYN-3 ([Cycle A, Cycle B])</th>"));
        assertTrue(xls, xls.contains("<td>SYN-5 Lock an account after five failed sign-ins</td><td>SYN-2 Reject a wrong password</td>\n<td>Cycle A: Failed Cycle B: Passed </td>"));

        // These are exact comparisons, so the ids and names must match the host's project data.
        assertEquals("[{\"id\":10000,\"name\":\"Backend\"},{\"id\":10001,\"name\":\"Web UI\"}]", ok(get("/rest/synapse/1.0/traceability/components/SYN")));
        assertEquals("[{\"id\":10000,\"name\":\"1.0\"},{\"id\":10001,\"name\":\"2.0\"}]", ok(get("/rest/synapse/1.0/traceability/versions/SYN")));
        assertEquals("[\"1.0\",\"2.0\"]", ok(get("/rest/synapse/1.0/fixVersions/fetchFixVersions")));
    }

    @Test
    public void matrixDrawsAdhocRunsAfterActionsWereServed() throws Exception {
        // The reply begins {"runId":N,...}; the replaceAll on the next line keeps only N, which it
        // passes as synRunId to link the new bug to this run.
        String adhoc = ok(post("/rest/synapse/1.0/adhocTestRun/create", Map.of("testCaseId", "" + issue("SYN-1").getId())));
        String bug = ok(post("/secure/QuickCreateIssue.jspa", Map.of("pid", "" + issue("SYN-1").getProjectId(), "issuetype", typeId("Bug"),
                "summary", "Raised on an ad-hoc run", "synRunId", adhoc.replaceAll("\\{\"runId\":(\\d+),.*", "$1")))).replaceAll(".*\"issueKey\":\"([^\"]+)\".*", "$1");
        // actions served at once, so that the host's threads have each served one
        ExecutorService users = Executors.newFixedThreadPool(8);
        // Sixteen requests are spread over eight threads, and invokeAll waits for all of them to
        // finish; their responses are not checked.
        users.invokeAll(Collections.nCopies(16, (Callable<HttpResponse<String>>) () -> get("/secure/ShowRequirementCoverageReport.jspa?projectKey=SYN")));
        users.shutdown();
        for (int i = 0; i < 3; i++) { // the host hands requests round its threads
            String matrix = ok(get("/rest/synapse/1.0/traceability/search?pageSize=10&startIndex=0&rptType=Matrix&reqJql=" + REQ_JQL + "&tpJql=" + PLAN_JQL));
            // Every pass must show the ad-hoc column as Not Tested, followed by a link to the bug
            // raised on that run.
            assertTrue(matrix, matrix.contains("title=\\\"Adhoc\\\">Not Tested</span></span>\\n <a href=\\\"") && matrix.contains("/browse/" + bug + "\\\">" + bug + "</a></td></tr>"));
        }
        // a bug raised only on an ad-hoc run is listed with the requirement its test case covers
        String withAdhocBug = ok(get("/rest/synapse/1.0/traceability/search?pageSize=10&startIndex=0&reqJql=" + q("key = SYN-4") + "&tpJql=" + PLAN_JQL));
        assertTrue(withAdhocBug, withAdhocBug.contains("/browse/" + bug + "\\\">" + bug + "</a>"));
    }

    @Test
    public void traceabilityPagesRequirementsAndKeepsToTheQueriedPlans() throws Exception {
        // With pageSize=1 and startIndex=1, the page holds the second of 2 requirements in key
        // order, SYN-5, shown as range 2-2.
        String second = ok(get("/rest/synapse/1.0/traceability/search?pageSize=1&startIndex=1&reqJql=" + REQ_JQL + "&tpJql=" + PLAN_JQL));
        assertTrue(second, second.contains("<p>2-2</p>") && second.contains("data-total=\\\"2\\\""));
        assertTrue(second, second.contains("SYN-5") && !second.contains("SYN-4"));
        // The tpJql matches a test case rather than a plan, so no plan or cycle may appear in the
        // matrix.
        String noPlans = ok(get("/rest/synapse/1.0/traceability/search?pageSize=10&startIndex=0&rptType=Matrix&reqJql=" + REQ_JQL + "&tpJql=" + q("key = SYN-1")));
        assertFalse(noPlans, noPlans.contains("Cycle A"));
        assertFalse(noPlans, noPlans.contains("browse/SYN-3"));
        // SYN-1 is not a Requirement, so the query matches nothing and the no-records marker is
        // rendered.
        assertTrue(ok(get("/rest/synapse/1.0/traceability/search?pageSize=10&startIndex=0&reqJql=" + q("issuetype = Requirement AND key = SYN-1") + "&tpJql=" + PLAN_JQL))
                .contains("no-records"));
        // The JQL "= =" cannot be parsed; the raw response is read instead of going through ok so
        // its 500 status can be checked.
        HttpResponse<String> bad = get("/rest/synapse/1.0/traceability/search?pageSize=10&startIndex=0&reqJql=" + q("project = = SYN") + "&tpJql=" + PLAN_JQL);
        assertEquals(500, bad.statusCode());
    }

    @Test
    public void requirementCoverageForASpecificCycle() throws Exception {
        assertTrue(ok(get("/secure/ShowRequirementCoverageReport.jspa?projectKey=SYN")).contains("<option value=\"STC\">Specific test cycle</option>"));
        // In Cycle A, SYN-4 has 2 test cases with 1 passed, so it shows 50; SYN-5's single test
        // case failed, so it shows 0.
        String page = ok(get("/secure/GenerateRequirementCoverageReport.jspa?projectKey=SYN&strategyCode=STC&testCycle=" + cycleA));
        assertTrue(page, page.contains("<p>Test cycle: Cycle A</p>"));
        assertTrue(page, page.contains("SYN-4</a> Users sign in with a name and a password</td><td>Open</td><td>2</td><td>50</td></tr>"));
        assertTrue(page, page.contains("SYN-5</a> Lock an account after five failed sign-ins</td><td>Open</td><td>1</td><td>0</td></tr>"));
    }

    @Test
    public void requirementCoverageStrategiesQueryAndErrors() throws Exception {
        // LCOLP is expected to pick Cycle B, where every run passed, so both requirements show
        // 100.
        String latest = ok(get("/secure/GenerateRequirementCoverageReport.jspa?projectKey=SYN&strategyCode=LCOLP"));
        assertTrue(latest, latest.contains("<p>Test cycle: Cycle B</p>"));
        assertTrue(latest, latest.contains("<td>2</td><td>100</td></tr>") && latest.contains("<td>1</td><td>100</td></tr>"));
        String one = ok(get("/secure/GenerateRequirementCoverageReport.jspa?projectKey=SYN&strategyCode=STC&jql=" + q("key = SYN-5") + "&testCycle=" + cycleA));
        assertTrue(one, one.contains("SYN-5</a>") && !one.contains("SYN-4</a>"));

        // Each request leaves out one required input: no strategy (-1), no testCycle for STC, and
        // no jql for LRUN.
        assertTrue(ok(get("/secure/GenerateRequirementCoverageReport.jspa?projectKey=SYN&strategyCode=-1")).contains("Select a strategy."));
        assertTrue(ok(get("/secure/GenerateRequirementCoverageReport.jspa?projectKey=SYN&strategyCode=STC")).contains("Select a test cycle."));
        assertTrue(ok(get("/secure/GenerateRequirementCoverageReport.jspa?projectKey=SYN&strategyCode=LRUN")).contains("Enter a JQL query."));
    }

    /**
     * Form-encodes the JQL in UTF-8, so spaces become + and quotes and equals signs are
     * percent-escaped.
     */
    private static String q(String jql) {
        return URLEncoder.encode(jql, StandardCharsets.UTF_8);
    }




    /**
     * Scans the cycle's runs for the one whose test case id equals the given issue's id. If none
     * matches, it throws an AssertionError, which stops the fixture setup.
     */
    private static int run(int cycle, String testCase) throws Exception {
        for (TestRunOutputBean run : component(TestRunService.class).getTestRuns(cycle)) {
            if (run.getTestCaseId().equals(issue(testCase).getId())) {
                return run.getID();
            }
        }
        throw new AssertionError("no run of " + testCase);
    }
}
