/*
 * Exercises the free-form test case search over REST. A private helper builds the query string
 * with URL-encoded JQL and search text. One test checks that a matching search returns the right
 * test case with the text marked and leaves other issues out. The other checks that an empty
 * result and malformed JQL both answer 500.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Free-form test case search (REST testSuite/search). */
public class TestCaseSearchJobTest extends HostTestCase {

    /**
     * Both arguments are URL-encoded as UTF-8, so quotes, spaces and the tilde in the JQL survive
     * the query string; the project key is fixed to SYN.
     */
    private static HttpResponse<String> search(String jql, String text) throws Exception {
        return get("/rest/synapse/1.0/testSuite/search?projectKey=SYN&searchText=" + URLEncoder.encode(text, StandardCharsets.UTF_8)
                + "&jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8));
    }

    @Test
    public void searchListsMatchingTestCasesWithTheTextMarked() throws Exception {
        HttpResponse<String> found = search("project = SYN AND issuetype = \"Test Case\" AND summary ~ \"password\"", "password");
        assertEquals(found.body(), 200, found.statusCode());
        assertTrue(found.body(), found.body().contains("SYN-1") && found.body().contains("Reject a wrong <mark>password</mark>"));
        // SYN-6 is refused elsewhere as not a Test Case, so the issuetype clause keeps it out of
        // the result.
        assertFalse(found.body(), found.body().contains("SYN-6"));
    }

    @Test
    public void noMatchOrBadQueryAnswersAnError() throws Exception {
        HttpResponse<String> none = search("project = SYN AND summary ~ \"nothing like this\"", "x");
        assertEquals(500, none.statusCode());
        assertEquals("No records.", none.body());
        // The doubled "=" is not valid JQL, and the endpoint answers 500 just as for no match; an
        // empty search text is passed through as is.
        assertEquals(500, search("project = = SYN", "").statusCode());
    }
}
