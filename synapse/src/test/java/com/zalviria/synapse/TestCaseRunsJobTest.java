/*
 * Checks the two run panels on test case SYN-2's page. One is the ad hoc runs panel, fed by the
 * REST endpoint that creates ad hoc runs; the other is the test plan panel, fed by plans, cycles
 * and runs set up through the plan screens. Each panel is cut out of the browse page HTML with
 * TestCycleJobTest.section and matched against exact table rows. Run and cycle ids are read from
 * the JSON reply of the create call.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Test;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

/** Ad hoc runs of a test case, and the plans and runs a test case is in, on the test case's page. */
public class TestCaseRunsJobTest extends HostTestCase {

    @Test
    public void adhocRunsShowOnTheTestCasePage() throws Exception {
        // Expects SYN-2 to start with no ad hoc runs; the count of 2 further down depends on this
        // too.
        assertTrue(adhocPanel().contains("No ad-hoc runs."));
        HttpResponse<String> created = post("/rest/synapse/1.0/adhocTestRun/create", Map.of("testCaseId", "" + testCase().getId()));
        assertEquals(created.body(), 200, created.statusCode());
        // The reply has the shape {"runId":N,"cycleId":M}, and each regex swaps the whole body for
        // one captured number. For example {"runId":12,"cycleId":7} gives runId "12" and cycleId
        // "7"; a reply of any other shape is left unchanged.
        String runId = created.body().replaceAll("\\{\"runId\":(\\d+),\"cycleId\":\\d+\\}", "$1");
        String cycleId = created.body().replaceAll("\\{\"runId\":\\d+,\"cycleId\":(\\d+)\\}", "$1");

        String panel = adhocPanel();
        // A new run is labelled TR with its id and starts as Not Tested.
        assertTrue(panel, panel.contains("<tr><td><a href=\"/secure/ShowTestRunDetail.jspa?runId=" + runId + "\">TR" + runId + "</a></td><td>Not Tested</td>"));
        String run = get("/secure/ShowTestRunDetail.jspa?runId=" + runId).body();
        assertTrue(run, run.contains("Test Case: <a href=\"/browse/SYN-2\">SYN-2</a> | Test Cycle: Adhoc</p>"));
        assertTrue(run, run.contains("Tester: Administrator"));

        // Sets the first run to Failed through its own cycle; the request body is the bare run id.
        postJson("/rest/synapse/1.0/testCycle/bulkStatusUpdate?cycleId=" + cycleId + "&status=Failed&progressKey=adhoc", runId);
        // each ad hoc run has a cycle of its own; the newest comes first
        String second = post("/rest/synapse/1.0/adhocTestRun/create", Map.of("testCaseId", "" + testCase().getId())).body();
        // Only the runId at the start of the reply is needed here.
        String secondId = second.replaceAll("\\{\"runId\":(\\d+),.*", "$1");
        panel = adhocPanel();
        // The second run's row comes before the first run's row in the page.
        assertTrue(panel, panel.indexOf(">TR" + secondId + "<") < panel.indexOf(">TR" + runId + "<"));
        assertTrue(panel, panel.contains(">TR" + runId + "</a></td><td>Failed</td><td>Administrator</td>"));
        assertEquals(2, runs().getAdhocTestRuns(testCase().getId()).size());

        // a run named by its key leads to its test case, as ad hoc runs have no plan
        HttpResponse<String> byKey = get("/secure/ShowRunDetails.jspa?runID=TR" + runId);
        // The plain 302 is checked here instead of the page it points to.
        assertEquals(302, byKey.statusCode());
        assertTrue(byKey.headers().firstValue("Location").get().endsWith("/browse/SYN-2?runId=TR" + runId));

        HttpResponse<String> unknown = post("/rest/synapse/1.0/adhocTestRun/create", Map.of("testCaseId", "99"));
        // An id with no issue gets a 400 with a plain text message.
        assertEquals(400, unknown.statusCode());
        assertEquals("Invalid issue ID: 99", unknown.body());
    }

    @Test
    public void testCasePageListsItsPlansAndTheirRuns() throws Exception {
        Issue started = TestCycleJobTest.newPlan("Started plan", true);
        Issue drafted = TestCycleJobTest.newPlan("Drafted plan", true);
        // Each plan gets one cycle; only Go is started below, so Later stays in Draft.
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + started.getId(), "cycleName", "Go"));
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + drafted.getId(), "cycleName", "Later"));
        Integer cycle = host.getContainer().getComponentOfType(TestCycleService.class).getCycleByName(started.getId(), "Go").getID();
        post("/secure/ProgressTestCycle.jspa", Map.of("tpId", "" + started.getId(), "cycleId", "" + cycle, "cycleAction", "Start"));
        TestRunOutputBean run = runs().getTestRunsOfCycle(cycle, testCase().getId());
        // Assigns the run to user "tester"; the panel later shows Tester for it.
        post("/secure/AssignTestRunComplete.jspa", Map.of("cycleId", "" + cycle, "tpId", "" + started.getId(), "selectedRuns", "" + run.getID(), "runTester", "tester"));
        postJson("/rest/synapse/1.0/testCycle/bulkStatusUpdate?cycleId=" + cycle + "&status=Blocked&progressKey=tp", "" + run.getID());

        String panel = TestCycleJobTest.section(get("/browse/SYN-2").body(), "id=\"test-plan-panel\"");
        // The expected row holds the plan link and summary, the cycle link carrying the run and
        // cycle ids (with & escaped as &amp;), the Blocked status and the tester.
        assertTrue(panel, panel.contains("<tr><td><a href=\"/browse/" + started.getKey() + "\">" + started.getKey() + "</a> Started plan</td><td><a href=\"/secure/ShowTestRunDetail.jspa?runId="
                + run.getID() + "&amp;cycleId=" + cycle + "\">Go</a></td><td>Blocked</td><td>Tester</td>"));
        // a plan whose cycles are all Draft is listed without runs
        assertTrue(panel, panel.contains("<tr><td><a href=\"/browse/" + drafted.getKey() + "\">" + drafted.getKey() + "</a> Drafted plan</td><td></td><td></td><td></td>"));
        // The Draft cycle's name must not appear anywhere in the panel.
        assertFalse(panel, panel.contains(">Later<"));
    }

    private static String adhocPanel() throws Exception {
        return TestCycleJobTest.section(get("/browse/SYN-2").body(), "id=\"adhoc-testrun-panel\"");
    }

    /**
     * Looks SYN-2 up again on every call, so its id always comes from the current issue.
     */
    private static Issue testCase() {
        return com.atlassian.jira.component.ComponentAccessor.getIssueManager().getIssueObject("SYN-2");
    }

    private static TestRunService runs() {
        return host.getContainer().getComponentOfType(TestRunService.class);
    }
}
