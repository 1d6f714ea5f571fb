/*
 * Creates baselines through the AddBaseline form action, then reads, compares, regroups and
 * deletes them through the baseline REST endpoints. A baseline records a group, a name, a
 * description and requirement keys. The first test edits SYN-4 between two baselines so the
 * comparison has a changed summary and description to show. Baseline and group ids are hard-coded
 * (1, 2, 999), so the expected results rest on the order in which baselines and groups are created
 * in the host.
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
import com.zalviria.synapse.HostTestCase;

/** Baselines: add, list, details, compare, delete, and their group. */
public class BaselineJobTest extends HostTestCase {

    @BeforeClass
    public static void configure() throws Exception {
        // Runs once before any test, so the requirement and bug types are mapped before any
        // baseline is added.
        mapRequirementAndBugTypes();
    }


    /**
     * keys is a comma-separated list of requirement keys. The description is derived from the
     * name, so "Draft" gets "Draft baseline", which the list check expects.
     */
    private static HttpResponse<String> addBaseline(String group, String name, String keys) throws Exception {
        return post("/secure/AddBaseline.jspa", Map.of("projectKey", "SYN", "groupName", group, "baselineName", name,
                "baselineDesc", name + " baseline", "reqKeys", keys));
    }

    /**
     * Resolves a message key through the logged-in user's I18n helper, so the checks match the
     * page text in whatever language it uses.
     */
    private static String text(String key) {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key);
    }

    @Test
    public void baselinesAddedListedComparedRegroupedAndDeleted() throws Exception {
        // Captures SYN-4 before the edit below.
        assertTrue(addBaseline("Release 1", "Draft", "SYN-4").body().contains("Baseline created: Draft"));
        IssueManager issues = ComponentAccessor.getIssueManager();
        MutableIssue issue = issues.getIssueObject("SYN-4");
        // Summary and description change between the two baselines, so the comparison has rows to
        // flag.
        issue.setSummary("Users sign in with a name and a strong password");
        issue.setDescription("Passwords have twelve characters or more.");
        issues.updateIssue(ComponentAccessor.getUserManager().getUserByName("admin"), issue, EventDispatchOption.ISSUE_UPDATED, false);
        // The second baseline captures the edited SYN-4 and adds SYN-5, which the first one lacks.
        assertTrue(addBaseline("Release 1", "Reviewed", "SYN-4,SYN-5").body().contains("Baseline created: Reviewed"));

        String list = get("/rest/synapse/1.0/baseline/getBaselines?projectKey=SYN").body();
        assertTrue(list, list.contains("Release 1</h4>"));
        assertTrue(list, list.contains("<td>Draft</td><td>Draft baseline</td>") && list.contains("<td>Reviewed</td>"));
        String details = get("/rest/synapse/1.0/baseline/getBaselineDetails?baselineId=1").body();
        assertTrue(details, details.contains("SYN-4</a></td><td>Users sign in with a name and a strong password</td><td>1</td>"));
        // Baseline 1's value sits in the first cell and baseline 2's in the second, so the old
        // summary comes before the new one.
        String compared = get("/rest/synapse/1.0/baseline/compareBaselines?baseline1Id=1&baseline2Id=2").body();
        assertTrue(compared, compared.contains("<th>Summary</th><td>Users sign in with a name and a password</td><td>Users sign in with a name and a strong password</td>"));
        assertTrue(compared, compared.contains("SYN-5</a> Lock an account"));
        // The response escapes quotes inside its HTML, hence the backslash before each quote of
        // the class attribute.
        assertTrue(compared, compared.contains("<tr class=\\\"changed\\\"><th>Description</th><td>") && compared.contains("Passwords have twelve characters or more."));

        // Renames group 1; the Reviewed baseline stays in it after baseline 1 is deleted.
        HttpResponse<String> renamed = postJson("/rest/synapse/1.0/baseline/updateGroup", "{\"groupId\":1,\"name\":\"Release 1.0\",\"projectKey\":\"SYN\"}");
        assertEquals(renamed.body(), 200, renamed.statusCode());
        assertEquals(200, postJson("/rest/synapse/1.0/baseline/deleteBaseline", "{\"baselineId\":1}").statusCode());
        list = get("/rest/synapse/1.0/baseline/getBaselines?projectKey=SYN").body();
        assertTrue(list, list.contains("Release 1.0</h4>"));
        assertFalse(list, list.contains("<td>Draft</td>"));
        assertTrue(list, list.contains("<td>Reviewed</td>"));
    }

    @Test
    public void baselineNeedsGroupNameAndRequirements() throws Exception {
        // All three fields are empty, and each gets its own message on the same response.
        String refused = post("/secure/AddBaseline.jspa", Map.of("projectKey", "SYN", "groupName", "", "baselineName", "", "reqKeys", "")).body();
        assertTrue(refused, refused.contains(text("synapserm.web.panel.baseline.error.message.group.name")));
        assertTrue(refused, refused.contains(text("synapserm.web.panel.baseline.error.message.baseline.name")));
        assertTrue(refused, refused.contains(text("synapserm.web.panel.baseline.error.message.req.keys")));
    }

    @Test
    public void namesAreUniqueAndDeletionNeedsABaseline() throws Exception {
        addBaseline("Audit", "Q1", "SYN-5");
        // The same name in the same group is refused on the second add.
        String twice = addBaseline("Audit", "Q1", "SYN-5").body();
        assertTrue(twice, twice.contains(text("synapserm.web.panel.baseline.error.message.baseline.name.exists")));
        addBaseline("Audit 2", "Q2", "SYN-5");
        // Group 1 cannot take the name "Audit 2" because another group already has it, so the call
        // fails with 500.
        HttpResponse<String> clash = postJson("/rest/synapse/1.0/baseline/updateGroup", "{\"groupId\":1,\"name\":\"Audit 2\",\"projectKey\":\"SYN\"}");
        assertEquals(500, clash.statusCode());
        // Deleting a baseline id that was never created fails with 500.
        assertEquals(500, postJson("/rest/synapse/1.0/baseline/deleteBaseline", "{\"baselineId\":999}").statusCode());
    }
}
