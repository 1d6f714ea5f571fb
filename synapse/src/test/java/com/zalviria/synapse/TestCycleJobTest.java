/*
 * Drives a test plan's cycles through the JSP actions and the REST API, then checks their state
 * directly through TestCycleService and TestRunService, taken from the host container. Each test
 * builds its own plan with newPlan, so no two tests share a plan's cycles or runs. newPlan creates
 * the issue through the Jira API and, when asked, adds SYN-1 and SYN-2 through the member REST
 * call. A cycle starts as Draft and must be started before REST lists it or it has runs; after
 * that it can be completed. newPlan and section are package-visible, and the plan-member tests
 * reuse them.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

/** The cycles of a test plan: add, edit, start, complete, clone, delete; the cycles panel; REST getTestCycles. */
public class TestCycleJobTest extends HostTestCase {

    @Test
    public void cycleAddedStartedAndListedThroughRest() throws Exception {
        // Members are needed here: starting the cycle creates one run per member, and the test
        // expects two.
        Issue plan = newPlan("Sprint plan", true);
        HttpResponse<String> created = post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + plan.getId(), "cycleName", "Sprint 1",
                "cycleEnv", "QA", "cycleBuild", "b7", "plannedStartDate", "01/05/2027", "plannedEndDate", "01/09/2027"));
        // A successful create answers with a redirect back to the plan's browse page, not a
        // rendered page.
        assertEquals(created.body(), 302, created.statusCode());
        assertTrue(created.headers().firstValue("Location").get().endsWith("/browse/" + plan.getKey()));

        // section cuts the page from the panel's id to the next closing div, so the asserts see
        // only this panel.
        String panel = section(get("/browse/" + plan.getKey()).body(), "id=\"test-cycle-panel\"");
        assertTrue(panel, panel.contains("Test cycles: 1"));
        // no licence: the panel is read-only, so it offers no "add cycle"
        assertFalse(panel, panel.contains("AddTestCycle.jspa"));
        // a Draft cycle is not active yet
        assertEquals("[]", get("/rest/synapse/1.0/testCycle/getTestCycles?testPlanKey=" + plan.getKey()).body());

        // The redirect carries no cycle id, so the cycle is looked up by plan and name through the
        // service.
        TestCycleOutputBean cycle = cycles().getCycleByName(plan.getId(), "Sprint 1");
        assertEquals(302, post("/secure/ProgressTestCycle.jspa", Map.of("tpId", "" + plan.getId(), "cycleId", "" + cycle.getID(), "cycleAction", "Start")).statusCode());
        String active = get("/rest/synapse/1.0/testCycle/getTestCycles?testPlanKey=" + plan.getKey()).body();
        assertTrue(active, active.contains("\"name\":\"Sprint 1\""));
        assertTrue(active, active.contains("\"status\":\"Active\""));
        assertTrue(active, active.contains("\"environment\":\"QA\""));
        // The form takes month/day/year and REST gives ISO dates: 01/05/2027 comes back as
        // 2027-01-05.
        assertTrue(active, active.contains("\"plannedStartDate\":\"2027-01-05\""));
        assertTrue(active, active.contains("\"actions\":[\"Complete\",\"Abort\"]"));
        // one run per plan member
        assertEquals(2, runs().getTestRuns(cycle.getID()).size());
    }

    @Test
    public void cycleEditedClonedCompletedAndDeleted() throws Exception {
        Issue plan = newPlan("Release plan", true);
        String tp = "" + plan.getId();
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", tp, "cycleName", "R1", "cycleEnv", "QA"));
        Integer id = cycles().getCycleByName(plan.getId(), "R1").getID();

        String edit = get("/secure/EditTestCycle.jspa?tpId=" + tp + "&cycleId=" + id).body();
        assertTrue(edit, edit.contains("name=\"cycleName\" value=\"R1\""));
        // The update may give a start date alone; it is stored as 2027-02-01 from 02/01/2027.
        assertEquals(302, post("/secure/UpdateTestCycle.jspa", Map.of("tpId", tp, "cycleId", "" + id, "cycleName", "R1 final",
                "cycleEnv", "Staging", "plannedStartDate", "02/01/2027")).statusCode());
        TestCycleOutputBean edited = cycles().getCycle(id);
        assertEquals("R1 final", edited.getName());
        assertEquals("Staging", edited.getEnvironment());
        assertEquals("2027-02-01", edited.getPlannedStartDate());

        post("/secure/ProgressTestCycle.jspa", Map.of("tpId", tp, "cycleId", "" + id, "cycleAction", "Start"));
        TestRunOutputBean first = runs().getTestRuns(id).get(0);
        // The first run is marked Passed so the clone has a result to drop; the body is just the
        // run id, and the progress key is suffixed with the cycle id.
        postJson("/rest/synapse/1.0/testCycle/bulkStatusUpdate?cycleId=" + id + "&status=Passed&progressKey=p" + id, "" + first.getID());
        // a clone keeps only the results asked for, and starts as Draft
        assertEquals(302, post("/secure/CloneTestCycleComplete.jspa", Map.of("tpId", tp, "cycleId", "" + id, "cycleName", "R1 retest",
                "cloneResult", "Failed")).statusCode());
        // The clone is found by name, as with any new cycle.
        TestCycleOutputBean clone = cycles().getCycleByName(plan.getId(), "R1 retest");
        assertEquals("Draft", clone.getStatus());
        List<TestRunOutputBean> cloned = runs().getTestRuns(clone.getID());
        assertEquals(2, cloned.size());
        // The only recorded result was Passed, not Failed, so the first cloned run is back at Not
        // Tested.
        assertEquals("Not Tested", cloned.get(0).getStatus());

        // The original cycle is Active since the Start above; completing it records an end time.
        assertEquals(302, post("/secure/ProgressTestCycle.jspa", Map.of("tpId", tp, "cycleId", "" + id, "cycleAction", "Complete")).statusCode());
        assertEquals("Completed", cycles().getCycle(id).getStatus());
        assertTrue(cycles().getCycle(id).getEndTime() != null);

        // Deletion takes two requests: the GET only renders a confirmation page pointing at
        // DeleteTestCycleConfirm, and the POST to that does the delete.
        String confirm = get("/secure/DeleteTestCycle.jspa?tpId=" + tp + "&cycleId=" + clone.getID()).body();
        assertTrue(confirm, confirm.contains("DeleteTestCycleConfirm.jspa"));
        assertEquals(302, post("/secure/DeleteTestCycleConfirm.jspa", Map.of("tpId", tp, "cycleId", "" + clone.getID())).statusCode());
        // Only the original cycle remains, the clone's runs are gone with it, and the panel count
        // still shows 1.
        assertEquals(1, cycles().getCycles(plan.getId()).size());
        assertTrue(runs().getTestRuns(clone.getID()).isEmpty());
        assertTrue(section(get("/browse/" + plan.getKey()).body(), "id=\"test-cycle-panel\"").contains("Test cycles: 1"));
    }

    @Test
    public void invalidCyclesAndWorkflowStepsAreRefused() throws Exception {
        Issue plan = newPlan("Rules plan", true);
        String tp = "" + plan.getId();
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", tp, "cycleName", "Smoke"));
        // The duplicate check ignores case and surrounding spaces, so " smoke " clashes with
        // Smoke; the message shows the trimmed input.
        String duplicate = post("/secure/CreateTestCycle.jspa", Map.of("tpId", tp, "cycleName", " smoke ")).body();
        assertTrue(duplicate, duplicate.contains("A test cycle named smoke already exists."));
        // An end of 03/01/2027 against a start of 03/10/2027 falls nine days before the start.
        String dates = post("/secure/CreateTestCycle.jspa", Map.of("tpId", tp, "cycleName", "Late",
                "plannedStartDate", "03/10/2027", "plannedEndDate", "03/01/2027")).body();
        assertTrue(dates, dates.contains("End date is before start date."));
        // Neither refused create stored a cycle, so only Smoke counts.
        assertEquals(1, cycles().getCyclesCount(plan.getId()));

        Integer id = cycles().getCycleByName(plan.getId(), "Smoke").getID();
        // A Draft cycle refuses Resume, and the refusal comes back as a page body carrying the
        // message, not a redirect.
        String resume = post("/secure/ProgressTestCycle.jspa", Map.of("tpId", tp, "cycleId", "" + id, "cycleAction", "Resume")).body();
        assertTrue(resume, resume.contains("Action Resume is not allowed in this state."));

        // a plan without test cases cannot start a cycle
        Issue empty = newPlan("Empty plan", false);
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + empty.getId(), "cycleName", "Nothing"));
        Integer none = cycles().getCycleByName(empty.getId(), "Nothing").getID();
        // The empty plan has no members, so Start has no runs to create; it is refused and the
        // cycle stays Draft.
        String start = post("/secure/ProgressTestCycle.jspa", Map.of("tpId", "" + empty.getId(), "cycleId", "" + none, "cycleAction", "Start")).body();
        assertTrue(start, start.contains("The test cycle has no runs."));
        assertEquals("Draft", cycles().getCycle(none).getStatus());
    }

    /** A new test plan of the seed project, with the two seed test cases as members when asked (through the member REST). */
    public static Issue newPlan(String summary, boolean withMembers) throws Exception {
        // SYN-3 supplies the project and issue type, so the new issue is a plan of the seed
        // project without naming either.
        Issue seedPlan = ComponentAccessor.getIssueManager().getIssueObject("SYN-3");
        MutableIssue plan = ComponentAccessor.getIssueFactory().getIssue();
        plan.setProjectObject(seedPlan.getProjectObject());
        plan.setIssueType(seedPlan.getIssueType());
        plan.setSummary(summary);
        // The admin user is the reporter and also the user passed to createIssueObject.
        plan.setReporter(ComponentAccessor.getUserManager().getUserByName("admin"));
        Issue created = ComponentAccessor.getIssueManager().createIssueObject(plan.getReporter(), plan);
        if (withMembers) {
            // Any status other than 200 from the member endpoint fails the calling test at this
            // point.
            HttpResponse<String> added = post("/rest/synapse/1.0/testPlanMember/addMembers",
                    Map.of("testPlanId", "" + created.getId(), "testCaseKeys", "SYN-1,SYN-2"));
            assertEquals(added.body(), 200, added.statusCode());
        }
        return created;
    }

    /**
     * Returns the text from start up to, but not including, the first "</div>" after it, or to the
     * page end if none follows. A nested div ends the section early. If start is absent, the test
     * fails with the whole page in the message.
     */
    static String section(String page, String start) {
        int i = page.indexOf(start);
        assertTrue(start + " not in " + page, i >= 0);
        int end = page.indexOf("</div>", i);
        return page.substring(i, end < 0 ? page.length() : end);
    }

    /**
     * The service is fetched from the host container on each call, so the checks read what the web
     * actions stored.
     */
    private static TestCycleService cycles() {
        return host.getContainer().getComponentOfType(TestCycleService.class);
    }

    private static TestRunService runs() {
        return host.getContainer().getComponentOfType(TestRunService.class);
    }
}
