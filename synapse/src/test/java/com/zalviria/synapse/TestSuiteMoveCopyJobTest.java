/*
 * Drives copy, move and clone of test cases and suites through the plugin's REST endpoints as
 * admin, then checks the results through TestSuiteService and the progress values that
 * ActiveJobService keeps under per-user job keys. The helpers fetch services from the host
 * container on each call and read suite contents as lists of issue keys, so the assertions compare
 * ordered key lists. The first test chains copy, move and clone on suites it creates itself. The
 * second builds a small nested layout and checks that each validation endpoint answers with its
 * refusal text.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.service.ActiveJobService;
import com.zalviria.synapse.service.TestSuiteService;

import standin.services.HostAuthenticationContext;

/** Move, copy and clone of suites and test cases, with their progress keys. */
public class TestSuiteMoveCopyJobTest extends HostTestCase {

    /**
     * Runs before each test so every REST call and service call acts as admin; the progress keys
     * asserted below end in that user name.
     */
    @Before
    public void signIn() {
        ((HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext()).setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
    }

    private static TestSuiteService suites() {
        return host.getContainer().getComponentOfType(TestSuiteService.class);
    }

    /**
     * Reads the stored value of a job by its key; the tests expect "1" once a job has finished.
     */
    private static String progress(String key) throws Exception {
        return host.getContainer().getComponentOfType(ActiveJobService.class).getJobDetails(key).getValue();
    }

    private static long projectId() {
        return ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId();
    }

    /**
     * Lists the issue keys of a suite's test cases in the order the service returns them, so
     * assertions on these lists also check order.
     */
    private static List<String> keys(int suiteId) throws Exception {
        return suites().getTestCasesForTestSuite(suiteId).stream().map(Issue::getKey).collect(Collectors.toList());
    }

    /**
     * Links one issue as a level-1 member and returns the ID of the suite's first member, which is
     * the new link only when the suite had no members before.
     */
    private static int link(int suiteId, String key) throws Exception {
        HttpResponse<String> r = postJson("/rest/synapse/1.0/testSuite/linkTestSuiteMembers",
                "{\"linkIssueKeys\":[\"" + key + "\"],\"memberType\":\"0\",\"testSuiteId\":\"" + suiteId + "\",\"nodeLevel\":\"1\"}");
        assertEquals(r.body(), 200, r.statusCode());
        return suites().getTestSuite(suiteId).getTestSuiteMembers().get(0).getID();
    }

    @Test
    public void testCasesAndSuitesAreCopiedMovedAndClonedWithProgress() throws Exception {
        TestSuiteOutputBean source = suites().addRootTestSuite(projectId(), "Source");
        TestSuiteOutputBean target = suites().addRootTestSuite(projectId(), "Target");
        int member = link(source.getID(), "SYN-1");

        HttpResponse<String> copied = postJson("/rest/synapse/1.0/testSuite/moveOrCopyTestCases",
                "{\"testSuiteMemberIds\":[\"" + member + "\"],\"targetTestSuiteId\":\"" + target.getID() + "\",\"action\":\"copy\"}");
        assertEquals(copied.body(), 200, copied.statusCode());
        // The copy's progress already reads "1" when the response arrives, so no polling is needed
        // here, unlike the clone below.
        assertEquals("1", progress("moveorcopy:admin"));
        assertEquals(List.of("SYN-1"), keys(target.getID()));
        // Copy leaves the source's member in place, so SYN-1 is now in both suites.
        assertEquals(List.of("SYN-1"), keys(source.getID()));

        TestSuiteOutputBean nested = suites().addRootTestSuite(projectId(), "Nested");
        link(nested.getID(), "SYN-2");
        String dialog = get("/rest/synapse/1.0/testSuite/getTestSuitesForMoveOrCopy?projectId=" + projectId() + "&sourceTestSuiteId=" + nested.getID()).body();
        // The dialog HTML comes back inside a JSON string, so its attribute quotes appear escaped
        // as \" in the body.
        assertTrue(dialog, dialog.contains("<h3>Move or copy: Nested</h3>") && dialog.contains("<option value=\\\"" + source.getID() + "\\\">Source</option>"));
        assertFalse(dialog, dialog.contains("<form")); // the move is the REST call below (a JSON body), no form can send it
        HttpResponse<String> moved = postJson("/rest/synapse/1.0/testSuite/moveRCopyTestSuite", "{\"sourceTestSuiteId\":\"" + nested.getID()
                + "\",\"targetTestSuiteId\":\"" + source.getID() + "\",\"action\":\"move\",\"item\":\"testSuite\",\"projectId\":\"" + projectId() + "\"}");
        assertEquals(moved.body(), 200, moved.statusCode());
        assertEquals("1", progress("moveorcopy:admin"));
        // The source's test cases now include SYN-2 from the moved suite, so the list covers
        // nested suites, in the order SYN-1 then SYN-2.
        assertEquals(List.of("SYN-1", "SYN-2"), keys(source.getID()));
        // The moved suite's member row is looked up and its parent must be Source, which shows it
        // was re-parented rather than copied.
        assertEquals(source.getID(), suites().getParentTestSuite(suites().getMemberRepresentation(nested.getID()).getID()).getID());

        HttpResponse<String> cloned = postJson("/rest/synapse/1.0/testSuite/cloneTestCases", "{\"testSuiteMemberIds\":[\"" + member
                + "\"],\"targetTestSuiteId\":\"" + target.getID() + "\",\"prefix\":\"CLONE - \",\"attachments\":false,\"subtasks\":false,"
                + "\"links\":false,\"customFields\":true,\"requirements\":false,\"action\":\"clone\"}");
        // Clone answers with the key under which its progress is recorded, not with the new
        // issues.
        assertEquals(cloned.body(), "{\"progressEntityKey\":\"TEST_CASE_CLONE_KEY_admin\"}", cloned.body());
        // Waits up to 100 polls of 100 ms, about 10 s, for the clone to appear in the target
        // beside the copied SYN-1; if it never does, the size assertion below fails.
        for (int i = 0; i < 100 && keys(target.getID()).size() < 2; i++) {
            Thread.sleep(100);
        }
        List<Issue> inTarget = suites().getTestCasesForTestSuite(target.getID());
        assertEquals(2, inTarget.size());
        // The clone is second in the target list, after the copy of SYN-1, and its summary is the
        // original's with the "CLONE - " prefix in front.
        assertEquals("CLONE - Sign in with a valid password", inTarget.get(1).getSummary());
        assertEquals("1", progress("TEST_CASE_CLONE_KEY_admin"));
    }

    @Test
    public void validationsRefuseDuplicatesAndMovesIntoItself() throws Exception {
        TestSuiteOutputBean outer = suites().addRootTestSuite(projectId(), "Outer");
        TestSuiteOutputBean other = suites().addRootTestSuite(projectId(), "Other");
        // SYN-2 is linked into both suites so that the copy below meets a test case already
        // present.
        link(outer.getID(), "SYN-2");
        link(other.getID(), "SYN-2");
        HttpResponse<String> inner = postJson("/rest/synapse/1.0/testSuite/addAndLinkTestSuite", "{\"projectKey\":\"SYN\",\"parentTestSuiteId\":\""
                + outer.getID() + "\",\"testSuiteName\":\"Inner\",\"nodeLevel\":\"0\"}");
        assertEquals(inner.body(), 200, inner.statusCode());
        // Inner is created under Outer; its ID is read from the response as a string and used as
        // is in the later JSON bodies.
        String innerId = new JSONObject(inner.body()).getString("testSuiteId");

        HttpResponse<String> intoItself = postJson("/rest/synapse/1.0/testSuite/validateCopyTestSuite",
                "{\"sourceTestSuiteId\":\"" + outer.getID() + "\",\"targetTestSuiteId\":\"" + innerId + "\"}");
        // Inner lies inside Outer, so copying Outer into Inner is refused with a 500 and a
        // plain-text message.
        assertEquals(500, intoItself.statusCode());
        assertEquals("The target cannot be the source.", intoItself.body());

        HttpResponse<String> asRoot = postJson("/rest/synapse/1.0/testSuite/validateMoveTestSuiteAsRoot",
                "{\"sourceTestSuiteId\":\"" + outer.getID() + "\",\"targetProjectId\":\"\"}");
        // With no target project given, moving Outer to root is refused with its own name, since a
        // root suite named Outer already exists.
        assertEquals("A test suite named Outer already exists.", asRoot.body());

        // Outer already holds SYN-2 and Inner sits under it, so copying Other, which also holds
        // SYN-2, is refused with a message naming that key.
        HttpResponse<String> duplicate = postJson("/rest/synapse/1.0/testSuite/moveRCopyTestSuite", "{\"sourceTestSuiteId\":\"" + other.getID()
                + "\",\"targetTestSuiteId\":\"" + innerId + "\",\"action\":\"copy\",\"item\":\"testSuite\",\"projectId\":\"" + projectId() + "\"}");
        assertEquals(500, duplicate.statusCode());
        assertEquals("Test case SYN-2 is already in the test suite.", duplicate.body());
        // The refused copy left Outer with its single member.
        assertEquals(List.of("SYN-2"), keys(outer.getID()));

        // An empty target ID with an empty member list is refused as an invalid target.
        assertEquals("Invalid target.", postJson("/rest/synapse/1.0/testSuite/moveOrCopyTestCases",
                "{\"testSuiteMemberIds\":[],\"targetTestSuiteId\":\"\",\"action\":\"move\"}").body());
    }
}
