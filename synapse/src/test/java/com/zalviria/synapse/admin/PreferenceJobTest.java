/*
 * Checks that the test-run dialog's field choices are kept separately for a user and for the
 * application. The test saves fields as tester and with source=admin, then reads each view back,
 * checking both the chosen list and the options offered. Finally it removes one of tester's fields
 * and checks that the other field remains.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Test;

import com.zalviria.synapse.HostTestCase;

/** The test-run dialog's field preferences, a user's and the application's (SynapsePreferenceAction). */
public class PreferenceJobTest extends HostTestCase {

    /**
     * The chosen fields are the first <ul> on the page. If the page has no <ul>, indexOf gives -1
     * and substring throws.
     */
    private static String chosen(String page) {
        return page.substring(page.indexOf("<ul>"), page.indexOf("</ul>"));
    }

    @Test
    public void userAndApplicationKeepTheirOwnFields() throws Exception {
        // the dialog is shown (and its empty choice cached) before the first save
        get("/secure/ShowSynapsePreference.jspa?os_username=tester");
        // Each save returns the dialog page itself, so the chosen list can be read from the
        // response.
        HttpResponse<String> saved = post("/secure/SaveSynapsePreference.jspa?os_username=tester", Map.of("jiraFieldsSelected", "priority"));
        assertEquals(200, saved.statusCode());
        assertTrue(saved.body(), chosen(saved.body()).contains("<li>Priority</li>"));
        // A second save adds labels without dropping priority, as the read-back below shows.
        post("/secure/SaveSynapsePreference.jspa?os_username=tester", Map.of("jiraFieldsSelected", "labels"));
        // Saving with source=admin stores the application's choice, which must stay out of
        // tester's list.
        post("/secure/SaveSynapsePreference.jspa", Map.of("source", "admin", "jiraFieldsSelected", "components"));

        String tester = get("/secure/ShowSynapsePreference.jspa?os_username=tester").body();
        assertTrue(tester, chosen(tester).contains("<li>Priority</li>") && chosen(tester).contains("<li>Labels</li>"));
        assertFalse(chosen(tester).contains("Component/s"));
        // a chosen field is offered for removal, no longer for choosing
        assertTrue(tester.contains("<option value=\"priority\">Priority</option>"));
        assertFalse(tester.contains("<option value=\"priority\" selected>"));

        String application = get("/secure/ShowSynapsePreference.jspa?source=admin").body();
        assertTrue(application, chosen(application).contains("<li>Component/s</li>"));
        assertFalse(chosen(application).contains("Priority"));
        // Admin's own view without source shows no chosen fields, so the application's choice is
        // not treated as admin's.
        assertFalse(chosen(get("/secure/ShowSynapsePreference.jspa").body()).contains("<li>"));

        // jiraFieldsRemoved drops only the field it names.
        String removed = post("/secure/SaveSynapsePreference.jspa?os_username=tester", Map.of("jiraFieldsRemoved", "priority")).body();
        assertFalse(removed, chosen(removed).contains("Priority"));
        assertTrue(chosen(removed).contains("<li>Labels</li>"));
    }
}
