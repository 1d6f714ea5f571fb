/*
 * Covers a test plan's members through the plan panel and the addMembers, assignTester, reorder
 * and removeMember REST calls, including their refusals. It also covers the suite tree that a
 * cycle's adjust screen shows for a plan. Plans come from TestCycleJobTest.newPlan. Member ids are
 * pulled from the addMembers answer and passed to the later calls, and every order check reads the
 * rendered members page through memberKeys.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestSuiteService;

/** The members (test cases and their testers) of a test plan: panel, add, assign, reorder, remove; the suite tree of a plan. */
public class TestPlanMemberJobTest extends HostTestCase {
    private static final String REST = "/rest/synapse/1.0/testPlanMember/";

    @Test
    public void membersAddedAssignedReorderedAndRemoved() throws Exception {
        Issue plan = TestCycleJobTest.newPlan("Members plan", false);
        String panel = TestCycleJobTest.section(get("/browse/" + plan.getKey()).body(), "id=\"test-plan-member-panel\"");
        assertTrue(panel, panel.contains("ShowTestPlanMembers.jspa?testPlanId=" + plan.getId()));
        // no licence: the panel is read-only, so it offers no picker to add test cases
        assertFalse(panel, panel.contains("ShowIssuePicker.jspa"));

        HttpResponse<String> added = post(REST + "addMembers", Map.of("testPlanId", "" + plan.getId(), "testCaseKeys", "SYN-1,SYN-2"));
        assertEquals(added.body(), 200, added.statusCode());
        // addMembers answers a JSON array of the new members, in the order of the keys given, each
        // without a tester.
        assertTrue(added.body(), added.body().matches("\\[\\{\"id\":\\d+,\"testCaseKey\":\"SYN-1\",\"testerName\":null\\},\\{\"id\":\\d+,\"testCaseKey\":\"SYN-2\".*"));
        // first is the id of the leading array element, and second is the id in the element whose
        // key is SYN-2.
        String first = added.body().replaceAll("^\\[\\{\"id\":(\\d+),.*", "$1");
        String second = added.body().replaceAll(".*\\{\"id\":(\\d+),\"testCaseKey\":\"SYN-2\".*", "$1");
        assertEquals("SYN-1 SYN-2", memberKeys(plan));

        HttpResponse<String> assigned = post(REST + "assignTester", Map.of("memberId", first, "tester", "tester"));
        // assignTester answers the updated member as JSON, now carrying the tester's name.
        assertEquals("{\"id\":" + first + ",\"testCaseKey\":\"SYN-1\",\"testerName\":\"tester\"}", assigned.body());
        String listed = members(plan);
        assertTrue(listed, listed.contains("SYN-1</a></td><td>Sign in with a valid password</td><td>1</td><td>Tester</td>"));

        // Without afterMemberId, the member moves to the top: SYN-1 SYN-2 becomes SYN-2 SYN-1.
        assertEquals("SUCCESS", post(REST + "reorder", Map.of("memberId", second)).body());
        assertEquals("SYN-2 SYN-1", memberKeys(plan));
        // With afterMemberId, the member goes right after that one, restoring SYN-1 SYN-2.
        assertEquals("SUCCESS", post(REST + "reorder", Map.of("memberId", second, "afterMemberId", first)).body());
        assertEquals("SYN-1 SYN-2", memberKeys(plan));

        assertEquals("SUCCESS", post(REST + "removeMember", Map.of("memberId", first)).body());
        assertEquals("SYN-2", memberKeys(plan));
    }

    @Test
    public void membersAreValidated() throws Exception {
        Issue plan = TestCycleJobTest.newPlan("Checked plan", true);
        // SYN-6 is refused with 400 and a message naming it, and nothing is added.
        HttpResponse<String> bug = post(REST + "addMembers", Map.of("testPlanId", "" + plan.getId(), "testCaseKeys", "SYN-6"));
        assertEquals(400, bug.statusCode());
        assertEquals("SYN-6 is not a Test Case.", bug.body());
        // The plan id is checked as well: the id of a test case given as the plan is refused.
        HttpResponse<String> notAPlan = post(REST + "addMembers", Map.of("testPlanId", "" + issue("SYN-1").getId(), "testCaseKeys", "SYN-2"));
        assertEquals("SYN-1 is not a Test Plan.", notAPlan.body());
        // An unknown key is refused with the key echoed.
        assertEquals("Invalid issue key: SYN-99", post(REST + "addMembers", Map.of("testPlanId", "" + plan.getId(), "testCaseKeys", "SYN-99")).body());
        // a test case already in the plan is not added twice
        assertEquals("[]", post(REST + "addMembers", Map.of("testPlanId", "" + plan.getId(), "testCaseKeys", "SYN-2")).body());
        assertEquals("SYN-1 SYN-2", memberKeys(plan));

        // An unknown user name is refused with the name echoed.
        assertEquals("Invalid tester: nobody", post(REST + "assignTester", Map.of("memberId", "1", "tester", "nobody")).body());
        // An unknown member id is echoed, and removeMember without a memberId gets its own
        // message.
        assertEquals("Invalid test plan member ID: 999", post(REST + "reorder", Map.of("memberId", "999")).body());
        assertEquals("No test plan member ID given.", post(REST + "removeMember", Map.of()).body());
    }

    @Test
    public void suiteTreeOfThePlanExpandsToItsTestCases() throws Exception {
        Issue plan = TestCycleJobTest.newPlan("Suite plan", true);
        // Suites belong to a project, so both the root and the child are created under the plan's
        // project.
        long projectId = plan.getProjectObject().getId();
        TestSuiteService suites = host.getContainer().getComponentOfType(TestSuiteService.class);
        TestSuiteOutputBean root = suites.addRootTestSuite(projectId, "Login");
        // The child node names its parent by key2 (the root suite id) and key3 (the project id).
        String node = "{\"treeType\":\"grouped-leaves\",\"category\":\"test-suite\",\"treeName\":\"t\",\"nodeLevel\":\"1\",\"name\":\"Passwords\",\"key1\":\"\",\"key2\":\"\",\"key3\":\""
                + projectId + "\",\"parent\":{\"treeType\":\"grouped-leaves\",\"category\":\"test-suite\",\"nodeLevel\":\"0\",\"key2\":\"" + root.getID() + "\",\"key3\":\"" + projectId + "\"}}";
        assertEquals(200, postJson("/rest/synapse/1.0/synapseTree/addTreeNode", node).statusCode());
        TestSuiteOutputBean sub = suites.getTestSuites(projectId, "Passwords").get(0);
        // Both seed test cases are linked into the sub-suite; memberType, testSuiteId and
        // nodeLevel are sent as strings.
        assertEquals(200, postJson("/rest/synapse/1.0/testSuite/linkTestSuiteMembers", "{\"linkIssueKeys\":[\"SYN-1\",\"SYN-2\"],\"memberType\":\"0\",\"testSuiteId\":\""
                + sub.getID() + "\",\"nodeLevel\":\"2\"}").statusCode());
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + plan.getId(), "cycleName", "Suites"));
        // A cycle is created because the adjust screen and the tree expansion below are both
        // addressed by cycle id.
        Integer cycleId = host.getContainer().getComponentOfType(TestCycleService.class).getCycleByName(plan.getId(), "Suites").getID();

        // the plan's suites, as the cycle's "adjust through suites" screen shows them
        String screen = get("/secure/ShowAdjustTestCaseTestSuite.jspa?tpId=" + plan.getId() + "&cycleId=" + cycleId).body();
        assertTrue(screen, screen.contains("Login"));
        assertTrue(screen, screen.contains("Passwords"));
        // expanding the sub-suite's node (category test-plan) lists the plan's test cases in it
        String expand = "{\"treeType\":\"grouped-leaves\",\"category\":\"test-plan\",\"treeName\":\"synapse-tree-test-suite-picker-" + root.getID()
                + "\",\"nodeLevel\":\"1\",\"mode\":\"select\",\"key1\":\"" + suites.getMemberRepresentation(sub.getID()).getID() + "\",\"key2\":\"" + sub.getID()
                + "\",\"key3\":\"" + cycleId + "\",\"key4\":\"" + plan.getKey() + "\"}";
        HttpResponse<String> expanded = postJson("/rest/synapse/1.0/synapseTree/expandNode", expand);
        assertEquals(expanded.body(), 200, expanded.statusCode());
        assertTrue(expanded.body(), expanded.body().contains("SYN-1"));
        assertTrue(expanded.body(), expanded.body().contains("SYN-2"));
    }

    private static String members(Issue plan) throws Exception {
        return get("/secure/ShowTestPlanMembers.jspa?testPlanId=" + plan.getId()).body();
    }

    /** The keys of the plan's members, in the order the members page lists them. */
    private static String memberKeys(Issue plan) throws Exception {
        // Each row's leading issue link becomes its key plus a space, and every other character
        // becomes a space; (?s) lets "." match newlines. Runs of spaces then collapse, so a page
        // with two rows gives "SYN-1 SYN-2".
        return members(plan).replaceAll("(?s)<tr><td><a href=\"/browse/[^\"]*\">([^<]*)</a>|.", "$1 ").replaceAll("\\s+", " ").trim();
    }

}
