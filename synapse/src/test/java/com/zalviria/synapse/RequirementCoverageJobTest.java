/*
 * Checks how coverage of a requirement by a test plan is reported. A one-time setup links test
 * cases SYN-1 and SYN-2 to requirement SYN-4, makes SYN-1 the only member of plan SYN-3, and
 * starts a cycle of that plan. The tests then read the plan's panel and four coverage detail pages
 * as HTML and match exact links and table cells. The ids of SYN-4 and SYN-3 are kept in static
 * fields, because the detail URLs are built from them.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestPlanMemberService;

/** Requirement coverage of a test plan: the panel on the plan and the coverage detail dialogs. */
public class RequirementCoverageJobTest extends HostTestCase {
    private static long reqId;
    private static long planId;

    @BeforeClass
    public static void coverSyn4() throws Exception {
        ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
        // Runs the type mapping before any requirement link is made.
        mapRequirementAndBugTypes();
        TestCaseToRequirementLinkService links = ComponentAccessor.getOSGiComponentInstanceOfType(TestCaseToRequirementLinkService.class);
        links.linkRequirement("SYN-1", Arrays.asList("SYN-4"), admin);
        links.linkRequirement("SYN-2", Arrays.asList("SYN-4"), admin);
        reqId = ComponentAccessor.getIssueManager().getIssueObject("SYN-4").getId();
        planId = ComponentAccessor.getIssueManager().getIssueObject("SYN-3").getId();
        // the plan runs SYN-1 only
        ComponentAccessor.getOSGiComponentInstanceOfType(TestPlanMemberService.class).addMembers(planId, Arrays.asList("SYN-1"));
        // and a cycle of the plan runs it
        Integer cycleId = ComponentAccessor.getOSGiComponentInstanceOfType(com.zalviria.synapse.service.TestCycleService.class)
                .addCycle(planId, "Cycle 1", "", "Active", new java.util.Date(), new java.util.Date()).getID();
        // Starting the cycle creates the run that the execution detail page lists; a status below
        // 400 lets a redirect count as success.
        assertTrue(post("/secure/ProgressTestCycle.jspa", Map.of("cycleId", String.valueOf(cycleId), "cycleAction", "Start")).statusCode() < 400);
    }


    @Test
    public void planCoversOneOfTheTwoLinkedTestCases() throws Exception {
        String panel = get("/browse/SYN-3").body();
        assertTrue(panel, panel.contains("/secure/ShowRequirementCoverageReport.jspa?projectKey=SYN&amp;testPlan=SYN-3"));

        String detail = get("/secure/ShowCoverageDetail.jspa?reqId=" + reqId + "&tpId=" + planId).body();
        // Cuts the page at its second <h3>, so covered holds everything before that heading and
        // uncovered holds the rest. A page with fewer than two <h3> headings makes indexOf return
        // -1, and substring then throws.
        String covered = detail.substring(0, detail.indexOf("<h3>", detail.indexOf("<h3>") + 1));
        String uncovered = detail.substring(covered.length());
        assertTrue(detail, covered.contains("/browse/SYN-1\">SYN-1</a>") && !covered.contains("SYN-2"));
        assertTrue(detail, uncovered.contains("/browse/SYN-2\">SYN-2</a>") && !uncovered.contains("SYN-1"));

        String plans = get("/secure/ShowTestPlanCoverageDetail.jspa?reqId=" + reqId).body();
        // The plan row shows one covered test case out of two linked ones: SYN-1 is in the plan
        // and SYN-2 is not.
        assertTrue(plans, plans.contains("/browse/SYN-3\">SYN-3</a> Release 1.0 regression</td><td>1</td><td>2</td>"));

        String cases = get("/secure/ShowTestCaseCoverageDetail.jspa?reqId=" + reqId).body();
        assertTrue(cases, cases.contains("SYN-1</a> Sign in with a valid password</td><td><a href=\"/browse/SYN-3\">SYN-3</a>"));

        String runs = get("/secure/ShowExecutionCoverageDetail.jspa?reqId=" + reqId + "&tpId=" + planId).body();
        // SYN-1's run appears under Cycle 1 only because the setup started that cycle.
        assertTrue(runs, runs.contains("SYN-1</a></td><td>Cycle 1</td>"));
    }

    @Test
    public void unknownRequirementShowsNoCoverage() throws Exception {
        String plans = get("/secure/ShowTestPlanCoverageDetail.jspa?reqId=999").body();
        // An id with no requirement yields a page without a single issue link.
        assertTrue(plans, !plans.contains("/browse/"));
    }
}
