/*
 * Checks the requirement suites tree: suites are created through the CreateSuite form action, and
 * requirements are moved between suites and parent requirements through synapseTree addLeaves,
 * reorderTreeItems and expandBranch. configure maps the types and edits the seed requirements so
 * they are placed in the tree. Helpers build the JSON items for a suite move and a
 * requirement-under-requirement move. Results are read from the project page panels, the parent
 * requirement pages and expanded suite branches, and each move is checked to take a requirement
 * out of its previous place.
 */
package com.zalviria.synapserm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.service.RequirementSuiteService;

/** Requirement suites tree: create a suite, move requirements into it. */
public class RequirementSuiteJobTest extends HostTestCase {
    private static IssueManager issues;
    /**
     * Numeric id of project SYN, sent as key3 in suite tree items and used to list root suites.
     */
    private static long projectId;

    @BeforeClass
    public static void configure() throws Exception {
        issues = ComponentAccessor.getIssueManager();
        ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
        projectId = ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId();
        mapRequirementAndBugTypes();
        // Each seed requirement gets a one-character edit, so updateIssue raises an update event
        // for it.
        for (String key : new String[] { "SYN-4", "SYN-5" }) {
            MutableIssue issue = issues.getIssueObject(key);
            issue.setDescription(issue.getDescription() + ".");
            issues.updateIssue(admin, issue, EventDispatchOption.ISSUE_UPDATED, false);
        }
    }


    /**
     * The panel is cut from its opening tag to where the next web panel begins, or to the page end
     * when none follows. The search for the next panel starts ten characters past this panel's
     * opening.
     */
    private static String panel(String page, String key) {
        int start = page.indexOf("<div class=\"web-panel\" id=\"" + key + "\">");
        assertTrue(key + " missing in " + page, start >= 0);
        return page.substring(start, page.indexOf("</div>\n<div class=\"web-panel\"", start + 10) > 0
                ? page.indexOf("</div>\n<div class=\"web-panel\"", start + 10) : page.length());
    }

    /**
     * A suite tree item: key1 is the requirement key, key2 is the suite id and key3 is the project
     * id. The parent is a level-1 branch whose id and key1 are both the suite id.
     */
    private static String moveInto(String key, int suiteId) {
        return "[{\"treeType\":\"branch-n-leaves\",\"category\":\"requirement-suite-tree\",\"treeName\":\"rm-tree\",\"key1\":\"" + key
                + "\",\"key2\":\"" + suiteId + "\",\"key3\":\"" + projectId + "\",\"nodeLevel\":\"2\",\"parentNode\":{\"treeType\":\"branch-n-leaves\","
                + "\"category\":\"requirement-suite-tree\",\"itemType\":\"branch\",\"id\":\"" + suiteId + "\",\"key1\":\"" + suiteId
                + "\",\"key3\":\"" + projectId + "\",\"nodeLevel\":\"1\"}}]";
    }

    /**
     * parentSuiteId 0 makes it a root suite. The id is then found by name among the root suites.
     * If no suite has that name, for example because the form refused it, the result is 0; with
     * duplicate names, the first match wins.
     */
    private static int createSuite(String name) throws Exception {
        post("/secure/CreateSuite.jspa", Map.of("project", "SYN", "suiteName", name, "parentSuiteId", "0"));
        RequirementSuiteService suites = ComponentAccessor.getOSGiComponentInstanceOfType(RequirementSuiteService.class);
        for (ReqSuiteOutputBean suite : suites.getRootSuites(projectId)) {
            if (name.equals(suite.getSuiteName())) {
                return suite.getId();
            }
        }
        return 0;
    }

    /**
     * A requirement tree item whose parent is given by numeric issue id as a level-1 node, the
     * same shape the hierarchy test builds.
     */
    private static String moveUnder(String key, long parent) {
        return "[{\"treeType\":\"branch-n-leaves\",\"category\":\"requirement\",\"treeName\":\"synapse-tree-req\",\"key1\":\"" + key
                + "\",\"key2\":\"" + parent + "\",\"nodeLevel\":\"2\",\"parentNode\":{\"treeType\":\"branch-n-leaves\","
                + "\"category\":\"requirement\",\"itemType\":\"node\",\"key1\":\"" + parent + "\",\"nodeLevel\":\"1\"}}]";
    }

    @Test
    public void suiteCreatedAndRequirementMovedIntoIt() throws Exception {
        String link = panel(get("/browse/SYN?projectKey=SYN").body(), "rm-requirement-suite-project-page-panel");
        // The link to the create form opens it at the root (parentSuiteId=0) for project SYN, and
        // the form carries that parent as a hidden field.
        assertTrue(link, link.contains("href=\"/secure/ShowCreateSuite.jspa?parentSuiteId=0&project=SYN\""));
        String form = get("/secure/ShowCreateSuite.jspa?parentSuiteId=0&project=SYN").body();
        assertTrue(form, form.contains("<input type=\"hidden\" name=\"parentSuiteId\" value=\"0\">"));
        HttpResponse<String> created = post("/secure/CreateSuite.jspa", Map.of("project", "SYN", "suiteName", "Security", "parentSuiteId", "0"));
        assertEquals(200, created.statusCode());
        assertTrue(created.body(), created.body().contains("Requirement suite created: Security"));
        String page = get("/browse/SYN?projectKey=SYN").body();
        String tree = panel(page, "rm-requirement-suite-project-page-panel");
        // The new suite shows in both suite panels, and each entry ends with a space before the
        // closing tag.
        assertTrue(tree, tree.contains(">Security </li>"));
        assertTrue(page, panel(page, "requirement-suite-project-page-panel").contains(">Security </li>"));
        // Takes the first root suite returned as the one just created.
        ReqSuiteOutputBean suite = ComponentAccessor.getOSGiComponentInstanceOfType(RequirementSuiteService.class).getRootSuites(projectId).iterator().next();

        // Moving SYN-5 into the suite takes it off the top level while SYN-4 stays there;
        // expanding the suite then lists SYN-5.
        HttpResponse<String> moved = postJson("/rest/synapse/1.0/synapseTree/addLeaves", moveInto("SYN-5", suite.getId()));
        assertEquals(moved.body(), 200, moved.statusCode());
        tree = panel(get("/browse/SYN?projectKey=SYN").body(), "rm-requirement-suite-project-page-panel");
        assertTrue(tree, tree.contains("/browse/SYN-4"));
        assertFalse(tree, tree.contains("/browse/SYN-5"));
        HttpResponse<String> expanded = postJson("/rest/synapse/1.0/synapseTree/expandBranch", "{\"treeType\":\"branch-n-leaves\","
                + "\"category\":\"requirement-suite-tree\",\"id\":\"" + suite.getId() + "\",\"key1\":\"" + suite.getId() + "\",\"key3\":\""
                + projectId + "\",\"nodeLevel\":\"1\"}");
        assertEquals(expanded.body(), 200, expanded.statusCode());
        assertTrue(expanded.body(), expanded.body().contains("SYN-5"));
    }

    @Test
    public void childRequirementMovedIntoASuiteLeavesItsParentRequirement() throws Exception {
        String child = createRequirement("Sessions end after an hour").getKey();
        long parent = issues.getIssueObject("SYN-4").getId();
        // The new requirement first becomes a child of SYN-4, as the link on SYN-4's page shows.
        ok(postJson("/rest/synapse/1.0/synapseTree/addLeaves", moveUnder(child, parent)));
        assertTrue(get("/browse/SYN-4").body().contains("<a href=\"/browse/" + child + "\">" + child + "</a>"));

        int suiteId = createSuite("Sessions");
        // Moving it into a suite removes it from under SYN-4, so a requirement has one place at a
        // time.
        ok(postJson("/rest/synapse/1.0/synapseTree/addLeaves", moveInto(child, suiteId)));
        String parentPage = get("/browse/SYN-4").body();
        assertFalse(parentPage, parentPage.contains("<a href=\"/browse/" + child + "\">" + child + "</a>"));
    }

    @Test
    public void requirementInASuiteMovesUnderARequirementWithChildren() throws Exception {
        int suiteId = createSuite("Payments");
        String refunds = createRequirement("Refunds are logged").getKey();
        ok(postJson("/rest/synapse/1.0/synapseTree/addLeaves", moveInto(refunds, suiteId)));
        long parent = createRequirement("Payments are audited").getId();
        String child = createRequirement("Audits are kept a year").getKey();
        // The parent gets a child first, so the move below lands under a requirement that already
        // has children.
        ok(postJson("/rest/synapse/1.0/synapseTree/addLeaves", moveUnder(child, parent)));

        // isSibiling=false drops the source under the target rather than beside it. srcKey1 is the
        // issue id of the requirement in the suite, and tgtKey1 is the parent's id.
        ok(get("/rest/synapse/1.0/synapseTree/reorderTreeItems?treeId=rm-tree&treeType=branch-n-leaves&category=requirement-suite-tree&srcKey1="
                + issues.getIssueObject(refunds).getId() + "&tgtKey1=" + parent + "&isSibiling=false&nodeLevel=2"));
        String parentPage = get("/browse/" + issues.getIssueObject(parent).getKey()).body();
        assertTrue(parentPage, parentPage.contains("<a href=\"/browse/" + refunds + "\">" + refunds + "</a>"));
        // After the move the suite branch no longer lists the requirement.
        assertFalse(ok(postJson("/rest/synapse/1.0/synapseTree/expandBranch", "{\"treeType\":\"branch-n-leaves\",\"category\":\"requirement-suite-tree\","
                + "\"id\":\"" + suiteId + "\",\"key1\":\"" + suiteId + "\",\"key3\":\"" + projectId + "\",\"nodeLevel\":\"1\"}")).contains(refunds));
    }

    @Test
    public void suiteNeedsAName() throws Exception {
        // A name of one space counts as no name. The form still answers 200 and shows the
        // invalid-name message in a paragraph.
        HttpResponse<String> refused = post("/secure/CreateSuite.jspa", Map.of("project", "SYN", "suiteName", " ", "parentSuiteId", "0"));
        assertEquals(200, refused.statusCode());
        assertFalse(refused.body(), refused.body().contains("Requirement suite created"));
        assertTrue(refused.body(), refused.body().contains("<p>" + ComponentAccessor.getJiraAuthenticationContext().getI18nHelper()
                .getText("synapserm.web.panel.req.suite.name.invalid") + "</p>"));
    }

    @Test
    public void onlyRequirementsGoIntoASuite() throws Exception {
        int suiteId = createSuite("Tests");
        // SYN-1 is a test case, not a requirement, so the move fails with 500 and the body names
        // the key.
        HttpResponse<String> refused = postJson("/rest/synapse/1.0/synapseTree/addLeaves", moveInto("SYN-1", suiteId));
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("SYN-1"));
    }
}
