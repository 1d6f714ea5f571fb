/*
 * Integration tests for requirement versions. Versions are created and their notes saved through
 * REST, then read back through REST and through the pages for showing, editing notes and comparing
 * versions. A version keeps the issue's fields as they were when it was taken, so several tests
 * change the issue after creating a version and check that the version still shows the old values.
 * reqId is set once before the tests. Permission cases switch the user of a single request with
 * the os_username parameter.
 */
package com.zalviria.synapserm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.HostTestCase;

/** Requirement versions: create, notes, show, compare; the versions tab. */
public class RequirementVersionJobTest extends HostTestCase {
    private static long reqId;

    @BeforeClass
    public static void ids() {
        reqId = ComponentAccessor.getIssueManager().getIssueObject("SYN-4").getId();
    }

    /**
     * Form-encodes the text as UTF-8, so "First review, agreed" becomes "First+review%2C+agreed".
     */
    private static String q(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static HttpResponse<String> createVersion(String notes) throws Exception {
        // Issue id and notes travel in the query string; the JSON body is empty.
        return postJson("/rest/synapse/1.0/version/createVersion?issueId=" + reqId + "&notes=" + q(notes), "");
    }

    @Test
    public void versionsCreatedNotedShownAndCompared() throws Exception {
        HttpResponse<String> v1 = createVersion("First review");
        assertEquals(200, v1.statusCode());
        // The reply holds a table row with the version number, the notes and the author's display
        // name; the test expects this to be version 1 of SYN-4.
        assertTrue(v1.body(), v1.body().contains("<td>1</td><td>First review</td><td>Administrator</td>"));
        IssueManager issues = ComponentAccessor.getIssueManager();
        ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
        MutableIssue issue = issues.getIssueObject(reqId);
        issue.setSummary("Users sign in with a name and a strong password");
        issue.setDescription("Passwords have twelve characters or more.");
        // The summary and description change after version 1, so version 2 captures the new text
        // while version 1 keeps the old.
        issues.updateIssue(admin, issue, EventDispatchOption.ISSUE_UPDATED, false);
        assertEquals(200, createVersion("Strong passwords").statusCode());

        // the versions tab of the issue page
        String tab = get("/browse/SYN-4").body();
        assertTrue(tab, tab.contains("<td>2</td><td>Strong passwords</td>"));
        assertTrue(tab, tab.contains("<td>1</td><td>First review</td>"));
        assertFalse(tab, tab.contains("class=\"version-create\"")); // creating is the REST call, no form can send it

        // notes: edited by their author
        assertEquals(200, postJson("/rest/synapse/1.0/version/saveNotes?issueId=" + reqId + "&versionNo=1&notes=" + q("First review, agreed"), "").statusCode());
        assertTrue(get("/secure/EditVersionNotes.jspa?issueId=" + reqId + "&versionNo=1").body().contains("<p>First review, agreed</p>"));

        // a version as it was, over REST and on its page
        HttpResponse<String> got = get("/rest/synapse/1.0/version/getVersion?issueId=" + reqId + "&versionNo=1");
        assertEquals(got.body(), 200, got.statusCode());
        // Version 1 still shows the summary from before the update, without "strong".
        assertTrue(got.body(), got.body().contains("\"summary\":\"Users sign in with a name and a password\""));
        assertTrue(get("/secure/GetVersion.jspa?issueId=" + reqId + "&versionNo=1").body().contains("<h3>SYN-4 Users sign in with a name and a password</h3>"));
        // The show page gives the number the next version would get; with versions 1 and 2 present
        // this expects "Version: 3".
        int next = ComponentAccessor.getOSGiComponentInstanceOfType(com.zalviria.synapserm.service.VersionService.class).getVersions(reqId).size() + 1;
        assertTrue(get("/secure/ShowVersion.jspa?issueId=" + reqId).body().contains("<p>Version: " + next + "</p>"));

        String compared = get("/secure/CompareVersion.jspa?issueId=" + reqId + "&leftVersion=1&rightVersion=2").body();
        // The asterisk after the field name marks a field whose values differ between the left and
        // right versions.
        assertTrue(compared, compared.contains("<tr><th>Summary *</th><td>Users sign in with a name and a password</td><td>Users sign in with a name and a strong password</td></tr>"));
        assertTrue(compared, compared.contains("<tr><th>Description *</th><td>") && compared.contains("Passwords have twelve characters or more."));
    }

    @Test
    public void versionTakenBeforeAUserListWasFilledShowsWithoutIt() throws Exception {
        IssueManager issues = ComponentAccessor.getIssueManager();
        ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
        CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
        // A multi-user picker field is created while the test runs; the version below is taken
        // before the field has any value on the issue.
        CustomField reviewers = fields.createCustomField("Reviewers", "", fields.getCustomFieldType(
                "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker"), null, null, null);
        long id = createRequirement("Sign-in attempts are limited").getId();
        // "Draft" has nothing to encode, so q is not needed.
        assertEquals(200, postJson("/rest/synapse/1.0/version/createVersion?issueId=" + id + "&notes=Draft", "").statusCode());
        MutableIssue issue = issues.getIssueObject(id);
        issue.setCustomFieldValue(reviewers, Arrays.asList(admin));
        // Filling the field only after the version exists leaves the version without a value for
        // it; reading the version must still succeed.
        issues.updateIssue(admin, issue, EventDispatchOption.ISSUE_UPDATED, false);

        HttpResponse<String> got = get("/rest/synapse/1.0/version/getVersion?issueId=" + id + "&versionNo=1");
        assertEquals(got.body(), 200, got.statusCode());
        assertTrue(got.body(), got.body().contains("\"summary\":\"Sign-in attempts are limited\""));
    }

    @Test
    public void notesStayWithTheirAuthor() throws Exception {
        long other = ComponentAccessor.getIssueManager().getIssueObject("SYN-5").getId();
        assertEquals(200, postJson("/rest/synapse/1.0/version/createVersion?issueId=" + other + "&notes=Draft", "").statusCode());
        // The version was created by the default user, so tester, who is not its author, is
        // refused with 403.
        assertEquals(403, postJson("/rest/synapse/1.0/version/saveNotes?os_username=tester&issueId=" + other + "&versionNo=1&notes=Overwritten", "").statusCode());
        String notes = get("/secure/EditVersionNotes.jspa?issueId=" + other + "&versionNo=1").body();
        // Notes are read back unchanged after the refused overwrite.
        assertTrue(notes, notes.contains("<p>Draft</p>"));
    }

    @Test
    public void aVersionShowsEachFieldAsItWasThen() throws Exception {
        IssueManager issues = ComponentAccessor.getIssueManager();
        ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
        long id = createRequirement("Reports are mailed").getId();
        assertEquals(200, postJson("/rest/synapse/1.0/version/createVersion?issueId=" + id + "&notes=Draft", "").statusCode());
        // Two summary changes follow version 1, but no further version is taken.
        for (String summary : new String[] { "Reports are mailed daily", "Reports are mailed weekly" }) {
            MutableIssue issue = issues.getIssueObject(id);
            issue.setSummary(summary);
            issues.updateIssue(admin, issue, EventDispatchOption.ISSUE_UPDATED, false);
        }
        String version = "/rest/synapse/1.0/version/getVersion?issueId=" + id + "&versionNo=1";
        String got = get(version).body();
        assertTrue(got, got.contains("\"summary\":\"Reports are mailed\""));
        // Version 2 was never created, so asking for it gives 404.
        assertEquals(404, get("/rest/synapse/1.0/version/getVersion?issueId=" + id + "&versionNo=2").statusCode());

        // only to those who may browse the issue
        assertEquals(403, get(version + "&os_username=nobody").statusCode());
        String page = get("/secure/GetVersion.jspa?os_username=nobody&issueId=" + id + "&versionNo=1").body();
        assertFalse(page, page.contains("Reports are mailed"));
        // Comparing version 1 with itself is enough to reach the compare view.
        page = get("/secure/CompareVersion.jspa?os_username=nobody&issueId=" + id + "&leftVersion=1&rightVersion=1").body();
        assertFalse(page, page.contains("Reports are mailed"));
    }

    @Test
    public void compareNeedsTwoVersions() throws Exception {
        // Neither leftVersion nor rightVersion is given, so the page shows the localised compare
        // error message.
        String refused = get("/secure/CompareVersion.jspa?issueId=" + reqId).body();
        assertTrue(refused, refused.contains(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("synapserm.compare.version.error.message")));
    }
}
