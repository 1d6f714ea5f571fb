/*
 * Drives the issue picker through its REST endpoints and two picker pages, using HTTP calls
 * against the shared host. A one-time setup maps the issue types and links test case SYN-1 to
 * requirement SYN-4. The tests then check three things: a search naming a service leaves out what
 * that service excludes, a user's JQL filter cannot widen the asked issue type, and
 * validateSelections accepts only existing keys of the listed types.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;

/** The issue picker (REST issuePicker/*, both IssuePickerActions). */
public class IssuePickerJobTest extends HostTestCase {
    /**
     * Base path of the picker's REST resource; search and validate add their endpoint names to it.
     */
    private static final String PICKER = "/rest/synapse/1.0/issuePicker/";

    /**
     * Runs once before all tests. The SYN-1 to SYN-4 link it makes is what the service exclusion
     * below relies on.
     */
    @BeforeClass
    public static void testCaseCoversARequirement() throws Exception {
        get("/secure/ShowConfiguration.jspa"); // maps the requirement and bug issue types
        host.getContainer().getComponentOfType(TestCaseToRequirementLinkService.class)
                .linkRequirement("SYN-1", Arrays.asList("SYN-4"), ComponentAccessor.getUserManager().getUserByName("admin"));
    }

    /**
     * Searches requirements with an empty query from SYN-1 as the current issue, with history off.
     * It asserts 200, using the body as the failure message, and returns the raw JSON for
     * substring checks.
     */
    private static String search(String serviceName) throws Exception {
        HttpResponse<String> found = get(PICKER + "issues?searchIssueType=synapse.config.issuetype.requirement&query=&currentIssueKey=SYN-1"
                + "&disableHistory=true&serviceName=" + serviceName);
        assertEquals(found.body(), 200, found.statusCode());
        return found.body();
    }

    private static String validate(String json) throws Exception {
        return postJson(PICKER + "validateSelections", json).body();
    }

    @Test
    public void pickerLeavesOutWhatTheServiceExcludes() throws Exception {
        // With the link service, SYN-4 (already linked to SYN-1) and SYN-1 itself are left out,
        // while SYN-5 stays.
        String picked = search("tc2reqlink-service");
        assertTrue(picked, picked.contains("\"key\":\"SYN-5\""));
        assertFalse(picked, picked.contains("\"key\":\"SYN-4\""));
        assertFalse(picked, picked.contains("SYN-1"));
        // no or an unknown service excludes nothing
        assertTrue(search("no-such-service").contains("\"key\":\"SYN-4\""));

        // The dialog names the current issue under the given link issue name and carries
        // serviceName into its form.
        String dialog = get("/secure/ShowIssuePicker.jspa?issueKey=SYN-1&serviceName=tc2reqlink-service"
                + "&linkIssueType=synapse.config.issuetype.requirement&linkIssueName=Requirements").body();
        assertTrue(dialog, dialog.contains("<p>Requirements: SYN-1</p>") && dialog.contains("name=\"serviceName\" value=\"tc2reqlink-service\""));
        String other = get("/secure/IssuePicker.jspa?issueKey=SYN-4&serviceName=tc2reqlink-service&linkIssueName=Test%20cases").body();
        assertTrue(other, other.contains("<p>Test cases: SYN-4</p>") && other.contains(": 100</p>"));
    }

    @Test
    public void userFilterWithOrStillKeepsToTheAskedType() throws Exception {
        // The filter decodes to "issuekey = SYN-2 OR issuekey = SYN-5". Because SYN-2 must not
        // appear, the OR has to stay confined to the requirement type rather than widen the
        // search.
        String picked = ok(get(PICKER + "issues?searchIssueType=synapse.config.issuetype.requirement&query=&disableHistory=true"
                + "&jqlFilter=issuekey%20%3D%20SYN-2%20OR%20issuekey%20%3D%20SYN-5"));
        assertTrue(picked, picked.contains("\"key\":\"SYN-5\""));
        assertFalse(picked, picked.contains("SYN-2"));
    }

    @Test
    public void pickedKeysMustExistAndBeOfTheAskedTypes() throws Exception {
        // The lower-case "syn-4" still passes. SYN-1 fails with 'Requirement' alone but passes
        // once 'Test Case' is added, and an unknown key fails. A body without linkIssueKeys gets a
        // 500 rather than false.
        assertEquals("{\"data\":true}", validate("{\"linkIssueKeys\":[\"syn-4\",\"SYN-5\"],\"issueTypes\":\"'Requirement'\"}"));
        assertEquals("{\"data\":false}", validate("{\"linkIssueKeys\":[\"SYN-4\",\"SYN-1\"],\"issueTypes\":\"'Requirement'\"}"));
        assertEquals("{\"data\":false}", validate("{\"linkIssueKeys\":[\"SYN-99\"],\"issueTypes\":\"'Requirement'\"}"));
        assertEquals("{\"data\":true}", validate("{\"linkIssueKeys\":[\"SYN-1\"],\"issueTypes\":\"'Requirement','Test Case'\"}"));
        assertEquals(500, postJson(PICKER + "validateSelections", "{\"issueTypes\":\"'Requirement'\"}").statusCode());
    }
}
