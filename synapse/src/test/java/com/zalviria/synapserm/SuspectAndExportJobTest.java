/*
 * Integration tests for suspect links and the Word export of a requirement. configure makes admin
 * the logged-in user and edits SYN-4 and SYN-5 once, so both have a change in their history before
 * any test runs. The suspect test links SYN-5 as a child of SYN-4 in a requirement tree through
 * REST, edits the parent, checks that the tab marks the child as suspect, then clears the flag.
 * The export tests fetch the document through the plug-in's servlet and through the host's /si
 * route, and check that an unknown view or issue is refused.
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

/** Suspect links, the tab and clearing a flag; a requirement exported as a Word document. */
public class SuspectAndExportJobTest extends HostTestCase {
    /**
     * Shared by configure, touch and the tests; set once before any test runs.
     */
    private static IssueManager issues;
    private static ApplicationUser admin;

    @BeforeClass
    public static void configure() throws Exception {
        issues = ComponentAccessor.getIssueManager();
        admin = ComponentAccessor.getUserManager().getUserByName("admin");
        // Makes the in-process calls below run with admin as the current user.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
        mapRequirementAndBugTypes();
        touch("SYN-4");
        touch("SYN-5");
    }


    private static void touch(String key) throws InterruptedException {
        Thread.sleep(5); // change times of the host's history have millisecond steps
        MutableIssue issue = issues.getIssueObject(key);
        // Appending a period makes each update a real change of the description; a null
        // description becomes "null." through string concatenation.
        issue.setDescription(issue.getDescription() + ".");
        issues.updateIssue(admin, issue, EventDispatchOption.ISSUE_UPDATED, false);
    }

    private static String suspectTab(String key) throws Exception {
        String page = get("/browse/" + key).body();
        // The tab is taken from its opening div up to the first closing div after it.
        int start = page.indexOf("<div class=\"tab-panel\" id=\"suspect-tabpanel\">");
        assertTrue(page, start >= 0);
        // Cuts the page at the first </div> after the start, so the assertions only see the
        // suspect tab's own markup.
        return page.substring(start, page.indexOf("</div>", start));
    }

    private static String text(String key) {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key);
    }

    @Test
    public void childLinkTurnsSuspectWhenTheParentChangesUntilCleared() throws Exception {
        long parentId = issues.getIssueObject("SYN-4").getId();
        // One leaf is sent: SYN-5 as key1 at level 2, with SYN-4's numeric id as key2 and as the
        // level 1 parent node.
        HttpResponse<String> added = postJson("/rest/synapse/1.0/synapseTree/addLeaves", "[{\"treeType\":\"branch-n-leaves\","
                + "\"category\":\"requirement\",\"treeName\":\"t\",\"key1\":\"SYN-5\",\"key2\":\"" + parentId + "\",\"nodeLevel\":\"2\","
                + "\"parentNode\":{\"treeType\":\"branch-n-leaves\",\"category\":\"requirement\",\"itemType\":\"node\",\"key1\":\"" + parentId
                + "\",\"nodeLevel\":\"1\"}}]");
        assertEquals(added.body(), 200, added.statusCode());
        String tab = suspectTab("SYN-4");
        // The third cell is empty, since the link is not suspect right after it was made.
        assertTrue(tab, tab.contains("SYN-5</a></td><td>Lock an account after five failed sign-ins</td><td></td>"));

        // Changing the parent after the link exists is what marks the child as suspect.
        touch("SYN-4");
        tab = suspectTab("SYN-4");
        assertTrue(tab, tab.contains("Lock an account after five failed sign-ins</td><td>" + text("synapserm.suspect.label.suspect") + "</td></tr>"));
        assertFalse(tab, tab.contains("<form")); // clearing is the REST call (a JSON body), no form can send it

        // Waits so that the time of clearing falls after the parent's last change, given the
        // millisecond steps of change times.
        Thread.sleep(5);
        HttpResponse<String> cleared = postJson("/rest/synapse/1.0/suspect/clearSuspect?issueId=" + parentId + "&childIssueKey=SYN-5", "");
        assertEquals(200, cleared.statusCode());
        tab = suspectTab("SYN-4");
        assertTrue(tab, tab.contains("SYN-5</a>"));
        // After clearing, the child row stays but the suspect label is gone.
        assertFalse(tab, tab.contains(text("synapserm.suspect.label.suspect")));
    }

    @Test
    public void requirementExportedAsWordDocument() throws Exception {
        HttpResponse<String> doc = get("/plugins/servlet/synapse/requirementexport/synapseissue-word/SYN-4");
        assertEquals(doc.body(), 200, doc.statusCode());
        // Only a loose check here, for example application/msword; the /si route below is checked
        // exactly.
        assertTrue(doc.headers().firstValue("Content-Type").orElse("").contains("word"));
        assertTrue(doc.headers().firstValue("Content-Disposition").orElse("").contains("SYN-4.doc"));
        assertTrue(doc.body(), doc.body().contains("<title>[#SYN-4] Users sign in with a name and a password</title>"));
        // The requirement is numbered 1 as the first chapter of the document.
        assertTrue(doc.body(), doc.body().contains("<h3>1 SYN-4 Users sign in with a name and a password</h3>"));
        // the host's own route to the plug-in's issue view, the link of a requirement tree card
        HttpResponse<String> si = get("/si/com.zalviria.jira.plugin.synapse:synapseissue-word/SYN-4/SYN-4.doc");
        assertEquals(si.body(), 200, si.statusCode());
        // Lowercased so that the comparison does not depend on the case of the charset name.
        assertEquals("application/msword;charset=utf-8", si.headers().firstValue("Content-Type").orElse("").toLowerCase());
        assertEquals("attachment; filename=\"SYN-4.doc\"", si.headers().firstValue("Content-Disposition").orElse(""));
        assertTrue(si.body(), si.body().contains("<h3>1 SYN-4 Users sign in with a name and a password</h3>"));
        // a requirement without children is a chapter of its own
        String leaf = get("/plugins/servlet/synapse/requirementexport/synapseissue-word/SYN-5").body();
        assertTrue(leaf, leaf.contains("<h3>1 SYN-5 Lock an account after five failed sign-ins</h3>"));
    }

    @Test
    public void exportNeedsAKnownViewAndIssue() throws Exception {
        // Both an unknown view name and an unknown issue key, SYN-99, are answered with 404.
        assertEquals(404, get("/plugins/servlet/synapse/requirementexport/nosuchview/SYN-4").statusCode());
        assertEquals(404, get("/plugins/servlet/synapse/requirementexport/synapseissue-word/SYN-99").statusCode());
    }
}
