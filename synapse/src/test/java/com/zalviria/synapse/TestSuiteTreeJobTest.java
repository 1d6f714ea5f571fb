/*
 * Builds and edits the test suite tree through the tree and suite REST endpoints as admin, then
 * checks the outcome through TestSuiteService, issue pages, dialogs and the CSV export. node()
 * writes the JSON for one tree node with its parent, so one helper serves add, rename, delete and
 * path expansion depending on which keys are left empty. Each test creates its own root suite in
 * project SYN and puts the issues SYN-1 or SYN-2 into suites. The tests cover the tree's life
 * cycle, member order and removal, labels, the free-form add, refusals of bad input and the test
 * case panel; send() covers the one call made with DELETE.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestSuiteService;

import standin.services.HostAuthenticationContext;

/** The test suite tree (suites, members, labels, panels). */
public class TestSuiteTreeJobTest extends HostTestCase {

    /**
     * Every call in these tests runs as admin.
     */
    @Before
    public void signIn() {
        ((HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext()).setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
    }

    private static TestSuiteService suites() {
        return host.getContainer().getComponentOfType(TestSuiteService.class);
    }

    private static long projectId() {
        return ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId();
    }

    /**
     * key2 carries the suite ID and key3 the project ID; an empty key2 describes a node not yet
     * created, and parentKey2 names the parent suite, for example the root's ID when adding a
     * sub-suite.
     */
    private static String node(String name, String key1, String key2, String parentKey2) {
        return "{\"treeType\":\"grouped-leaves\",\"category\":\"test-suite\",\"treeName\":\"t\",\"nodeLevel\":\"1\",\"name\":\"" + name
                + "\",\"key1\":\"" + key1 + "\",\"key2\":\"" + key2 + "\",\"key3\":\"" + projectId()
                + "\",\"parent\":{\"treeType\":\"grouped-leaves\",\"category\":\"test-suite\",\"nodeLevel\":\"0\",\"key2\":\"" + parentKey2
                + "\",\"key3\":\"" + projectId() + "\"}}";
    }

    @Test
    public void suiteTreeIsBuiltRenamedAndDeleted() throws Exception {
        TestSuiteOutputBean root = suites().addRootTestSuite(projectId(), "Login");
        // Adds a sub-suite named Passwords under the root; key1 and key2 are empty because the
        // node is new.
        HttpResponse<String> added = postJson("/rest/synapse/1.0/synapseTree/addTreeNode", node("Passwords", "", "", "" + root.getID()));
        assertEquals(added.body(), 200, added.statusCode());
        assertTrue(added.body(), added.body().contains("Passwords"));
        // The new suite's ID is not taken from the response, so it is looked up by name.
        TestSuiteOutputBean sub = suites().getTestSuites(projectId(), "Passwords").get(0);
        // the edit tree opens the path root > Passwords: each node of the path keeps its project
        String path = node("Login", "0", "" + root.getID(), "").replace("}}", "},\"mode\":\"edit\",\"treeItems\":["
                + node("Passwords", "0", "" + sub.getID(), "" + root.getID()).replace("{\"tree", "{\"itemType\":\"node\",\"mode\":\"edit\",\"tree") + "]}");
        String expanded = postJson("/rest/synapse/1.0/synapseTree/expandPath", path).body();
        // The expanded path shows the sub-suite with its add control, whose text is "add-ts-"
        // followed by the suite ID.
        assertTrue(expanded, expanded.contains("Passwords") && expanded.contains("add-ts-" + sub.getID()));

        // Links two issues at node level 2, one below the sub-suite, and the count endpoint must
        // then answer 2.
        HttpResponse<String> linked = postJson("/rest/synapse/1.0/testSuite/linkTestSuiteMembers",
                "{\"linkIssueKeys\":[\"SYN-1\",\"SYN-2\"],\"memberType\":\"0\",\"testSuiteId\":\"" + sub.getID() + "\",\"nodeLevel\":\"2\"}");
        assertEquals(linked.body(), 200, linked.statusCode());
        assertTrue(linked.body(), linked.body().contains("SYN-2"));
        assertEquals("{\"responseText\":\"2\"}", get("/rest/synapse/1.0/testSuite/getMembersCount?testSuiteId=" + sub.getID()).body());
        String all = ok(get("/rest/synapse/1.0/testSuite/getAllTestSuites?projectKey=SYN"));
        // The list of all suites in the project is a JSON array that includes the Login root.
        assertTrue(all, all.startsWith("[{") && all.endsWith("}]") && all.contains("\"name\":\"Login\""));

        assertEquals(200, postJson("/rest/synapse/1.0/testSuite/addLabel", "{\"testSuiteId\":\"" + sub.getID() + "\",\"newLabel\":\"nightly\"}").statusCode());
        assertTrue(get("/rest/synapse/1.0/testSuite/getTestSuiteLabels?testSuiteId=" + sub.getID()).body().contains("nightly"));

        // Renaming addresses the existing suite by key2 and answers with an empty JSON object.
        HttpResponse<String> renamed = postJson("/rest/synapse/1.0/synapseTree/modifyNodeName", node("Password rules", "", "" + sub.getID(), "" + root.getID()));
        assertEquals(renamed.body(), "{}", renamed.body());

        String issuePage = get("/browse/SYN-1").body();
        // SYN-1's issue page shows the whole path: the root name and the renamed sub-suite.
        assertTrue(issuePage, issuePage.contains("Login") && issuePage.contains("Password rules"));
        String edit = get("/browse/SYN?projectKey=SYN&projectId=" + projectId() + "&testSuiteId=" + root.getID()).body();
        // The project page opened on the root lists the renamed sub-suite and links the CSV export
        // of that root.
        assertTrue(edit, edit.contains("Password rules") && edit.contains("ExportTestSuite.jspa?testSuiteId=" + root.getID()));

        HttpResponse<String> csv = get("/ExportTestSuite.jspa?testSuiteId=" + root.getID() + "&projectId=" + projectId());
        // Exporting the root also lists the sub-suite's members, as CSV rows after the header.
        assertTrue(csv.body(), csv.body().startsWith("Issue Key,Summary,Description,Test Suite") && csv.body().contains("SYN-2,Reject a wrong password,"));

        assertEquals("{}", postJson("/rest/synapse/1.0/synapseTree/deleteNode", node("Password rules", "", "" + sub.getID(), "" + root.getID())).body());
        assertTrue(suites().getTestSuites(projectId(), "Password rules").isEmpty());
        // Deleting the sub-suite removes it by name and drops it from SYN-1's issue page.
        assertFalse(get("/browse/SYN-1").body().contains("Password rules"));
    }

    /**
     * Issue keys of a suite's test cases in service order, so tests can check ordering.
     */
    private static List<String> keys(int suiteId) throws Exception {
        return suites().getTestCasesForTestSuite(suiteId).stream().map(Issue::getKey).collect(Collectors.toList());
    }

    @Test
    public void membersAreReorderedRemovedAndLabelsDropped() throws Exception {
        TestSuiteOutputBean suite = suites().addRootTestSuite(projectId(), "Reorder");
        postJson("/rest/synapse/1.0/testSuite/linkTestSuiteMembers",
                "{\"linkIssueKeys\":[\"SYN-1\"],\"memberType\":\"0\",\"testSuiteId\":\"" + suite.getID() + "\",\"nodeLevel\":\"1\"}");
        // Adds SYN-2 as a leaf; key1 names the suite, so the suite ends with SYN-1 then SYN-2.
        HttpResponse<String> leaf = postJson("/rest/synapse/1.0/synapseTree/addLeaves", "[{\"treeType\":\"grouped-leaves\",\"category\":\"test-suite\","
                + "\"treeName\":\"t\",\"id\":\"SYN-2\",\"key1\":\"" + suite.getID() + "\",\"nodeLevel\":\"0\"}]");
        assertEquals(leaf.body(), 200, leaf.statusCode());
        String expanded = postJson("/rest/synapse/1.0/synapseTree/expandNode", "{\"treeType\":\"grouped-leaves\",\"category\":\"test-suite\","
                + "\"treeName\":\"t\",\"key1\":\"0\",\"key2\":\"" + suite.getID() + "\",\"nodeLevel\":\"0\",\"mode\":\"edit\"}").body();
        assertTrue(expanded, expanded.contains("SYN-1") && expanded.contains("SYN-2"));
        List<TestSuiteMemberOutputBean> members = suites().getTestSuite(suite.getID()).getTestSuiteMembers();
        // Reorders by member row IDs: the source is the SYN-1 member and the target the SYN-2
        // member, as siblings, which leaves SYN-2 first.
        HttpResponse<String> moved = get("/rest/synapse/1.0/synapseTree/reorderTreeItems?treeId=t&treeType=grouped-leaves&category=test-suite&srcKey1="
                + members.get(0).getID() + "&tgtKey1=" + members.get(1).getID() + "&isSibiling=true&nodeLevel=1");
        assertEquals(moved.body(), 200, moved.statusCode());
        assertEquals(List.of("SYN-2", "SYN-1"), keys(suite.getID()));

        // After the reorder the first member is SYN-2, so deleting it leaves only SYN-1.
        postJson("/rest/synapse/1.0/testSuite/deleteSuiteMember", "{\"tsMemberId\":\"" + suites().getTestSuite(suite.getID()).getTestSuiteMembers().get(0).getID() + "\"}");
        assertEquals(List.of("SYN-1"), keys(suite.getID()));

        postJson("/rest/synapse/1.0/testSuite/addLabel", "{\"testSuiteId\":\"" + suite.getID() + "\",\"newLabel\":\"weekly\"}");
        // The label's row ID is read from the service because removeLabel takes that ID, not the
        // label text.
        Integer label = suites().getTestSuite(suite.getID()).getTestSuiteLabels().get(0).getID();
        assertEquals("{\"output\":\"success\"}", postJson("/rest/synapse/1.0/testSuite/removeLabel", "{\"labelId\":\"" + label + "\"}").body());
        assertFalse(get("/rest/synapse/1.0/testSuite/getTestSuiteLabels?testSuiteId=" + suite.getID()).body().contains("weekly"));
    }

    @Test
    public void freeFormAddPutsTestCasesIntoSuitesAndTheFieldShowsThem() throws Exception {
        TestSuiteOutputBean suite = suites().addRootTestSuite(projectId(), "Free form");
        // The free-form dialog lists each suite as its ID, a dash and its name.
        assertTrue(get("/secure/ShowFFTestCaseAdd.jspa?projectKey=SYN").body().contains(suite.getID() + " - Free form"));
        long syn6 = ComponentAccessor.getIssueManager().getIssueObject("SYN-2").getId();
        // The form sends SYN-2's issue ID and the suite ID as plain strings; a successful add
        // answers with a redirect to the project page.
        HttpResponse<String> added = post("/secure/FFTestCaseAdd.jspa", Map.of("projectKey", "SYN", "jql", "project = SYN",
                "tcIssueIds", String.valueOf(syn6), "testSuiteIds", String.valueOf(suite.getID())));
        assertEquals(302, added.statusCode());
        assertTrue(added.headers().firstValue("Location").get().contains("/projects/SYN?projectKey=SYN"));
        assertEquals(List.of("SYN-2"), keys(suite.getID()));
        // The issue page's test suite field shows the new suite by name.
        assertTrue(get("/browse/SYN-2").body().contains("<b>Test Suites:</b> Free form"));
        // no licence: the project page offers no free-form add
        assertFalse(get("/projects/SYN?projectKey=SYN").body().contains("ShowFFTestCaseAdd"));
    }

    @Test
    public void wrongInputIsRefused() throws Exception {
        // An unknown suite ID yields a page naming that ID instead of a CSV.
        assertTrue(get("/ExportTestSuite.jspa?testSuiteId=999&projectId=" + projectId()).body().contains("Invalid test suite ID: 999"));
        suites().addRootTestSuite(projectId(), "Twice");
        // Names are compared without regard to case, so "twice" is refused after "Twice", and the
        // exception names the new spelling.
        try {
            suites().addRootTestSuite(projectId(), "twice");
            fail();
        } catch (InvalidDataException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("twice"));
        }
        // A parent suite that does not exist makes the add fail with 500.
        HttpResponse<String> bad = postJson("/rest/synapse/1.0/synapseTree/addTreeNode", node("Orphan", "", "", "999"));
        assertEquals(500, bad.statusCode());
    }

    @Test
    public void testCasePanelLinksAndUnlinksSuites() throws Exception {
        TestSuiteOutputBean suite = suites().addRootTestSuite(projectId(), "Panel");
        long tc = ComponentAccessor.getIssueManager().getIssueObject("SYN-1").getId();
        // This endpoint takes the issue ID and suite IDs as JSON numbers, unlike the quoted
        // strings the other endpoints receive.
        HttpResponse<String> linked = postJson("/rest/synapse/1.0/testSuite/addTestCaseMemberToTestSuites",
                "{\"testCaseId\":" + tc + ",\"testSuiteIds\":[" + suite.getID() + "]}");
        assertEquals(linked.body(), 200, linked.statusCode());
        String dialog = get("/secure/ShowLinkTestSuiteInPanel.jspa?tcIssueId=" + tc + "&projectId=" + projectId()).body();
        // The panel dialog marks each suite that holds the test case with " - linked".
        assertTrue(dialog, dialog.contains(suite.getID() + " - Panel - linked"));
        assertTrue(get("/browse/SYN-1").body().contains("<li>Panel</li>"));

        // Removal goes by suite ID and issue ID, not by member row ID.
        assertEquals(200, send("DELETE", "/rest/synapse/1.0/testSuite/removeMember?testSuiteId=" + suite.getID() + "&testCaseId=" + tc));
        assertTrue(keys(suite.getID()).isEmpty());
        String clone = get("/secure/ShowCloneTestCasesPanel.jspa?sourcePage=TEST_SUITE_TREE_PAGE_MENU_CLONE&sourceTestSuiteId=" + suite.getID()).body();
        // After the removal, the clone panel lists the suite with a count of 0 and offers the SYN
        // project.
        assertTrue(clone, clone.contains(suite.getID() + " - Panel (0)") && clone.contains("SYN - Synapse Demo"));

        // a sub-suite shows under its root and is marked when the test case is in it
        postJson("/rest/synapse/1.0/synapseTree/addTreeNode", node("Panel sub", "", "", "" + suite.getID()));
        Integer sub = suites().getTestSuites(projectId(), "Panel sub").get(0).getID();
        postJson("/rest/synapse/1.0/testSuite/addTestCaseMemberToTestSuites", "{\"testCaseId\":" + tc + ",\"testSuiteIds\":[" + sub + "]}");
        dialog = get("/secure/ShowLinkTestSuiteInPanel.jspa?tcIssueId=" + tc + "&projectId=" + projectId()).body();
        // A sub-suite is listed as a nested list item under its root, and the mark follows the
        // sub-suite that holds the test case.
        assertTrue(dialog, dialog.contains(suite.getID() + " - Panel<ul>\n<li>" + sub + " - Panel sub - linked</li>"));
    }

    /**
     * Opens a connection to the base URL plus path with the given method and returns only the
     * status code; the body is never read.
     */
    private static int send(String method, String path) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                ComponentAccessor.getApplicationProperties().getString(com.atlassian.jira.config.properties.APKeys.JIRA_BASEURL) + path).openConnection();
        connection.setRequestMethod(method);
        return connection.getResponseCode();
    }
}
