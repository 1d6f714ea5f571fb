/*
 * Checks the plan and cycle summaries, the dashboard chart data and the bug page panel, all read
 * over HTTP through get and postJson against one seeded plan. setUp runs once before every test as
 * the admin user: it maps the issue types, fills the plan, adds two cycles, starts only the first,
 * then sets each run's status and attaches the bug to the failing run. The static fields carry ids
 * from setUp into the tests, which only read and never change that state. Every expected count
 * below follows from that single started cycle with one passed and one failed run.
 */
package com.zalviria.synapse.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.bean.ConfigMapInputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

/**
 * Plan and cycle summaries and the dashboard charts; the bug page lists the test cases and runs
 * that raised the bug. Seed plan SYN-3 with SYN-1 and SYN-2: cycle "Sprint 1" started, SYN-1 passed, SYN-2 failed
 * and raised bug SYN-6; cycle "Sprint 2" still a draft.
 */
public class PlanSummaryAndBugPageJobTest extends HostTestCase {
    /**
     * Base path of the summary endpoints; each test appends the endpoint name and then a plan or
     * project id.
     */
    private static final String REST = "/rest/synapse/1.0/testplansummary/";
    /**
     * Numeric issue id of SYN-3, not its key; the path endpoints take this id, while
     * resolvedplansummary takes keys.
     */
    private static Long planId;
    private static Long projectId;
    /**
     * Id of the run marked Failed, set inside the setUp loop; the bug page shows it as "TR" plus
     * this number.
     */
    private static int runId;

    @BeforeClass
    public static void setUp() throws Exception {
        // The logged-in user must be set before any service call, so every run and bug is recorded
        // under admin; the charts then report "Administrator" as the user.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        IssueManager issues = ComponentAccessor.getIssueManager();
        // the administrator maps the bug and requirement types
        component(ConfigService.class).addConfig(Arrays.asList(
                mapping("synapse.config.issuetype.bug", issues.getIssueObject("SYN-6").getIssueType().getId()),
                mapping("synapse.config.issuetype.requirement", issues.getIssueObject("SYN-4").getIssueType().getId())));
        planId = issues.getIssueObject("SYN-3").getId();
        projectId = issues.getIssueObject("SYN-3").getProjectId();
        // Members are added before the cycles, and the loop below expects the started cycle to
        // hold one run for each of them.
        component(TestPlanMemberService.class).addMembers(planId, Arrays.asList("SYN-1", "SYN-2"));
        // The bug page later shows SYN-4 beside SYN-2, because of this link.
        component(TestCaseToRequirementLinkService.class).linkRequirement("SYN-2", Arrays.asList("SYN-4"));
        TestCycleService cycles = component(TestCycleService.class);
        // Only this cycle's id is kept: it is the one started, so only its runs get statuses.
        int cycleId = cycles.addCycle(planId, "Sprint 1", "Test server", "1.0.0", null, null).getID();
        // Sprint 2 is never started, so it stays Draft and its summary row is all zeros.
        cycles.addCycle(planId, "Sprint 2", "Test server", "1.0.1", null, null);
        cycles.progressCycleWorkflow(cycleId, "Start");
        TestRunService runs = component(TestRunService.class);
        // With members SYN-1 and SYN-2, the loop yields one Passed run, one Failed run and one
        // bug, which is the 1, 1, 0, 0, 1 row checked later.
        for (TestRunOutputBean run : runs.getTestRuns(cycleId)) {
            // The run's test case is resolved to its key; SYN-1 passes and any other member fails.
            boolean passed = issues.getIssueObject(run.getTestCaseId()).getKey().equals("SYN-1");
            runs.updateTestRunStatus(run.getID(), passed ? "Passed" : "Failed");
            if (!passed) {
                // Overwritten on every failing run; with one failing member it ends as SYN-2's
                // run.
                runId = run.getID();
                runs.addTestRunBug(runId, issues.getIssueObject("SYN-6").getId(), "empty password accepted");
            }
        }
    }

    @Test
    public void planAndCycleSummariesCountRunsAndDefects() throws Exception {
        // The body is JSON that embeds the table HTML as a string, so the first check anchors on
        // its leading key.
        HttpResponse<String> cycles = get(REST + "cyclesummary/" + planId + "?showChart=true&showActions=true");
        assertEquals(cycles.body(), 200, cycles.statusCode());
        assertTrue(cycles.body(), cycles.body().startsWith("{\"data1Key\":\"2\""));
        // passed, failed, blocked, not tested, defects; a draft cycle counts no runs
        assertTrue(cycles.body(), cycles.body().matches(".*Sprint 1</a></td><td>Active</td><td>[^<]+</td><td></td>\\\\n<td>1</td><td>1</td><td>0</td><td>0</td><td>1</td>.*"));
        assertTrue(cycles.body(), cycles.body().contains("Sprint 2</a></td><td>Draft</td><td></td><td></td>\\n<td>0</td><td>0</td><td>0</td><td>0</td><td>0</td>"));
        // Lists the keys of bugs raised from the cycle's runs, here the one bug.
        assertTrue(cycles.body(), cycles.body().contains("Defects: SYN-6"));

        // The project page repeats the plan's counts in a row that links to the plan and shows its
        // summary.
        String page = get("/browse/SYN?projectKey=SYN").body();
        assertTrue(page, page.contains("<a href=\"/browse/SYN-3\">SYN-3</a> Release 1.0 regression</td><td>1</td><td>1</td><td>0</td><td>0</td><td>1</td>"));

        // This endpoint takes the project id in a JSON body, and its row has six count cells
        // instead of five.
        HttpResponse<String> unresolved = postJson(REST + "getUnresolvedTestPlans", "{\"projectId\":" + projectId + "}");
        assertEquals(unresolved.body(), 200, unresolved.statusCode());
        assertTrue(unresolved.body(), unresolved.body().contains("SYN-3</a> Release 1.0 regression"));
        assertTrue(unresolved.body(), unresolved.body().contains("<td>1</td><td>1</td><td>0</td><td>0</td><td>0</td><td>1</td>"));
        // Counts cycles by state: Sprint 1 is Active, Sprint 2 is Draft.
        assertTrue(unresolved.body(), unresolved.body().contains("Cycles: Draft 1, Active 1, Completed 0, Aborted 0"));

        // Plans are chosen by a comma-separated list of keys in the planKeys query parameter.
        HttpResponse<String> plans = get(REST + "resolvedplansummary?planKeys=SYN-3");
        assertEquals(plans.body(), 200, plans.statusCode());
        assertTrue(plans.body(), plans.body().contains("<td>1</td><td>1</td><td>0</td><td>0</td><td>0</td><td>1</td>"));
    }

    @Test
    public void chartsCountExecutionsAndDefectsByUserAndDay() throws Exception {
        // With days=3 the trend runs from day(-2) to today. Both status updates happened today, so
        // the earlier days are 0 and today is 2.
        String executions = get(REST + "chartdata/executions/" + projectId + "?days=3").body();
        assertTrue(executions, executions.startsWith("{\"executionByUserData\":{\"userName\":[\"Administrator\"],\"passed\":[1],\"failed\":[1],\"blocked\":[0]"));
        assertTrue(executions, executions.contains("\"totalTrend\":[{\"x\":\"" + day(-2) + "\",\"y\":\"0\""));
        assertTrue(executions, executions.contains("{\"x\":\"" + day(0) + "\",\"y\":\"2\""));

        String defects = get(REST + "chartdata/defects/" + projectId + "?days=3").body();
        // Admin raised the single bug, so one user with one defect.
        assertTrue(defects, defects.startsWith("{\"defectByUserData\":{\"userName\":[\"Administrator\"],\"defects\":[1]}"));
        assertTrue(defects, defects.contains("{\"x\":\"" + day(0) + "\",\"y\":\"1\""));

        // replaceAll cuts everything from the first colour key to the end, so only labels and
        // counts are compared. Sprint 1 has one defect and Sprint 2 none.
        assertEquals("{\"label\":[\"Sprint 1\",\"Sprint 2\"],\"data\":[1,0]",
                get(REST + "chartdata/cyclewisedefects/" + planId).body().replaceAll(",\"color\".*", ""));
    }

    @Test
    public void planSummaryTakesOnlyTestPlanKeys() throws Exception {
        // SYN-1 is a test case, so the whole request fails with 500 and the body names the key
        // that is not a plan.
        HttpResponse<String> notAPlan = get(REST + "resolvedplansummary?planKeys=SYN-3,SYN-1");
        assertEquals(500, notAPlan.statusCode());
        assertTrue(notAPlan.body(), notAPlan.body().contains("SYN-1"));
        // Leaving out planKeys also fails, and so does a key with no issue behind it.
        HttpResponse<String> none = get(REST + "resolvedplansummary");
        assertEquals(500, none.statusCode());
        HttpResponse<String> unknown = get(REST + "resolvedplansummary?planKeys=SYN-99");
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body(), unknown.body().contains("SYN-99"));
    }

    @Test
    public void bugPageShowsTheTestCasesAndRunsThatRaisedIt() throws Exception {
        // The panel only appears when the bug was raised from runs.
        String page = get("/browse/SYN-6").body();
        assertTrue(page, page.contains("<div class=\"web-panel\" id=\"test-case-bug-panel\">"));
        // the test case with the requirements it covers, then the run
        assertTrue(page, page.contains("<tr><td><a href=\"/browse/SYN-2\">SYN-2</a> Reject a wrong password</td><td><a href=\"/browse/SYN-4\">SYN-4</a> </td></tr>"));
        // The run row shows the test case key, the cycle name and the run status.
        assertTrue(page, page.contains("<tr><td>TR" + runId + "</td><td>SYN-2</td><td>Sprint 1</td><td>Failed</td></tr>"));
        // SYN-1 passed and raised no bug, so it has no link on this page.
        assertFalse(page, page.contains("SYN-1</a>"));

        // only bugs carry the panel
        assertFalse(get("/browse/SYN-2").body().contains("test-case-bug-panel"));
    }

    /**
     * LocalDate.toString gives yyyy-MM-dd in the JVM's default zone; for example day(-2) is the
     * date two days before today.
     */
    private static String day(int offset) {
        return java.time.LocalDate.now().plusDays(offset).toString();
    }

    /**
     * Builds an ISSUE_TYPE config entry. setUp fills in the type id of a seed issue, so the
     * mapping follows whatever type that issue has.
     */
    private static ConfigMapInputBean mapping(String key, String value) {
        ConfigMapInputBean bean = new ConfigMapInputBean();
        bean.setKey(key);
        bean.setValue(value);
        bean.setType("ISSUE_TYPE");
        return bean;
    }

}
