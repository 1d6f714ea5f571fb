/*
 * Checks that requirement parent and child links follow tree drops, issue creation, deletion and
 * project moves, and that bugs reach a requirement through linked test case runs. configure maps
 * the types and edits the seed requirements so the issue listener places them; the static issue
 * manager, admin user and RequirementService are shared by every test. Tree moves are posted as
 * JSON items to the synapseTree endpoints, and results are read from web panels cut out of the
 * rendered pages.
 */
package com.zalviria.synapserm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapserm.service.RequirementService;

/** Requirement hierarchy and bugs kept in step with the host's issue events; the requirements tree of the project page. */
public class RequirementHierarchyJobTest extends HostTestCase {
    private static IssueManager issues;
    private static ApplicationUser admin;
    private static RequirementService requirements;

    @BeforeClass
    public static void configure() throws Exception {
        issues = ComponentAccessor.getIssueManager();
        admin = ComponentAccessor.getUserManager().getUserByName("admin");
        // RequirementService is looked up as an OSGi component so tests can read parents and child
        // counts directly.
        requirements = ComponentAccessor.getOSGiComponentInstanceOfType(RequirementService.class);
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
        mapRequirementAndBugTypes();
        // the seed requirements predate the mapping: the listener places each into the tree when it is edited
        for (String key : new String[] { "SYN-4", "SYN-5" }) {
            MutableIssue issue = issues.getIssueObject(key);
            // A trailing full stop changes the description, so updateIssue raises the
            // ISSUE_UPDATED event for each issue.
            issue.setDescription(issue.getDescription() + ".");
            issues.updateIssue(admin, issue, EventDispatchOption.ISSUE_UPDATED, false);
        }
    }


    /**
     * Numeric issue id; tree items and service calls use ids, while pages and links use keys.
     */
    private static long id(String key) {
        return issues.getIssueObject(key).getId();
    }

    /** The web panel of that key on a page, up to its end. */
    private static String panel(String page, String key) {
        // Panels are found by their web-panel id; the assert fails with the whole page when the
        // panel is not there.
        int start = page.indexOf("<div class=\"web-panel\" id=\"" + key + "\">");
        assertTrue(key + " missing in " + page, start >= 0);
        // The slice stops at the first closing div after the opening, so checks see the panel's
        // text up to its first closing div tag.
        return page.substring(start, page.indexOf("</div>", start));
    }

    /**
     * Builds one addLeaves item: the child goes in by key as key1, and the parent goes in by id as
     * key2 and again as the level-1 parent node. For example, tree("SYN-5", "SYN-4") places SYN-5
     * under SYN-4's id.
     */
    private static String tree(String childKey, String parentKey) {
        return "{\"treeType\":\"branch-n-leaves\",\"category\":\"requirement\",\"treeName\":\"synapse-tree-req\",\"key1\":\"" + childKey
                + "\",\"key2\":\"" + id(parentKey) + "\",\"nodeLevel\":\"2\",\"parentNode\":{\"treeType\":\"branch-n-leaves\","
                + "\"category\":\"requirement\",\"itemType\":\"node\",\"key1\":\"" + id(parentKey) + "\",\"nodeLevel\":\"1\"}}";
    }

    @Test
    public void childRequirementDroppedInTheTreeShowsOnBothRequirementPages() throws Exception {
        // addLeaves takes a JSON array, so one call could move several items; here it moves one.
        HttpResponse<String> added = postJson("/rest/synapse/1.0/synapseTree/addLeaves", "[" + tree("SYN-5", "SYN-4") + "]");
        assertEquals(added.body(), 200, added.statusCode());
        assertTrue(added.body().contains("SYN-5"));
        String parentPage = get("/browse/SYN-4").body();
        assertTrue(panel(parentPage, "requirement-member-panel").contains("<a href=\"/browse/SYN-5\">SYN-5</a> Lock an account"));
        // Both requirement panels on each page show the link in both directions, parent to child
        // and child to parent.
        assertTrue(panel(parentPage, "rm-requirement-member-panel").contains("/browse/SYN-5"));
        String childPage = get("/browse/SYN-5").body();
        assertTrue(panel(childPage, "requirement-member-panel").contains("<a href=\"/browse/SYN-4\">SYN-4</a> Users sign in"));
        assertTrue(panel(childPage, "rm-requirement-member-panel").contains("/browse/SYN-4"));

        // the requirements tree of the project page: SYN-4 is now a node, which expands to SYN-5
        String tree = panel(get("/browse/SYN?projectKey=SYN").body(), "requirement-project-page-panel");
        assertTrue(tree, tree.contains("/browse/SYN-4"));
        // A child is no longer a top-level entry, so it only appears after its node is expanded.
        assertFalse(tree, tree.contains("/browse/SYN-5"));
        // Expanding takes the node's issue id as key1 and its project id as key3.
        HttpResponse<String> expanded = postJson("/rest/synapse/1.0/synapseTree/expandNode", "{\"treeType\":\"branch-n-leaves\","
                + "\"category\":\"requirement\",\"key1\":\"" + id("SYN-4") + "\",\"key3\":\"" + issues.getIssueObject("SYN-4").getProjectId()
                + "\",\"nodeLevel\":\"1\"}");
        assertEquals(expanded.body(), 200, expanded.statusCode());
        assertTrue(expanded.body(), expanded.body().contains("SYN-5"));
    }

    @Test
    public void aRequirementCannotBeItsOwnParent() throws Exception {
        // A requirement dropped under itself is refused with 500, and the body names the key.
        HttpResponse<String> added = postJson("/rest/synapse/1.0/synapseTree/addLeaves", "[" + tree("SYN-4", "SYN-4") + "]");
        assertEquals(500, added.statusCode());
        assertTrue(added.body(), added.body().contains("SYN-4"));
    }

    @Test
    public void createdRequirementJoinsTheTreeRootAndDeletedChildLeavesItsParent() throws Exception {
        Issue created = createRequirement("Passwords expire after 90 days");
        // A new requirement gets a parent entry whose parent is 0, which is the tree root.
        assertEquals(0L, (long) requirements.getParent(created.getId()).getParent());
        assertTrue(panel(get("/browse/SYN?projectKey=SYN").body(), "requirement-project-page-panel").contains("/browse/" + created.getKey()));

        Issue child = createRequirement("Warn a week before a password expires");
        // Arguments are the parent's id and project, then the child's id and project.
        requirements.addChild(created.getId(), created.getProjectId(), child.getId(), child.getProjectId());
        assertEquals(1, requirements.getChildrenCount(created.getId()));
        ((standin.issue.HostIssueManager) issues).deleteIssue(admin, child, null, false);
        assertEquals(0, requirements.getChildrenCount(created.getId()));
        assertNull(requirements.getParent(child.getId()));
    }

    @Test
    public void movedRequirementJoinsTheTreeOfItsNewProject() throws Exception {
        // A second project gives the moved issue somewhere to go.
        com.atlassian.jira.project.Project other = ((standin.issue.HostProjects) ComponentAccessor.getProjectManager()).createProject("OPS", "Operations");
        Issue created = createRequirement("Audit every sign-in");
        MutableIssue issue = issues.getIssueObject(created.getId());
        issue.setProjectObject(other);
        // Updating the project moves the issue, and it comes back with a key in the new project.
        Issue moved = issues.updateIssue(admin, issue, EventDispatchOption.ISSUE_UPDATED, false);
        assertTrue(moved.getKey().startsWith("OPS-"));
        // In the new project the requirement sits at the root again, and the old project's tree no
        // longer lists it.
        assertEquals(0L, (long) requirements.getParent(created.getId()).getParent());
        assertTrue(panel(get("/browse/OPS?projectKey=OPS").body(), "requirement-project-page-panel").contains("/browse/" + moved.getKey()));
        assertFalse(panel(get("/browse/SYN?projectKey=SYN").body(), "requirement-project-page-panel").contains("Audit every sign-in"));
    }

    @Test
    public void bugsRaisedByRunsOfLinkedTestCasesShowOnTheRequirement() throws Exception {
        Issue requirement = createRequirement("Sign-in errors are logged");
        String key = requirement.getKey();
        // A requirement with no linked test cases shows the empty message.
        assertTrue(panel(get("/browse/" + key).body(), "requirement-bugs-panel").contains("No defects."));
        // The bug reaches the requirement only through this chain: requirement to linked test case
        // SYN-2, then an ad hoc run of SYN-2, then bug SYN-6 on that run.
        ComponentAccessor.getOSGiComponentInstanceOfType(TestCaseToRequirementLinkService.class).linkRequirement("SYN-2", Arrays.asList(key), admin);
        TestRunService runs = ComponentAccessor.getOSGiComponentInstanceOfType(TestRunService.class);
        TestRunOutputBean run = runs.createAdhocTestRun(id("SYN-2"), "admin");
        runs.addTestRunBug(run.getID(), id("SYN-6"), "admin");

        assertTrue(panel(get("/browse/" + key).body(), "requirement-bugs-panel").contains("<a href=\"/browse/SYN-6\">SYN-6</a>"));
        // The defects page is keyed by requirement key and shows the bug's summary after its link.
        String defects = get("/secure/ShowRequirementDefects.jspa?currentReqKey=" + key).body();
        assertTrue(defects, defects.contains("/browse/SYN-6\">SYN-6</a> The sign-in page accepts an empty password"));
    }
}
