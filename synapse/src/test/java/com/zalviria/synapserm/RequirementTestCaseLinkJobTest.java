/*
 * Integration tests that link test case SYN-1 to requirement SYN-4 once, in-process through the
 * link service, and then check the outcome over HTTP. They look at the requirement panel on the
 * test case page, the coverage detail page of the requirement, and the issue picker's REST search
 * from both the test case side and the requirement side. The link made in link() is shared by
 * every test, and reqId is filled there before any test reads it.
 */
package com.zalviria.synapserm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;

/** Requirement to test case links, on the test case page and the requirement page, through the issue picker. */
public class RequirementTestCaseLinkJobTest extends HostTestCase {
    /**
     * Numeric id of SYN-4, set in link(); the coverage page is addressed by this id rather than by
     * the key.
     */
    private static long reqId;

    @BeforeClass
    public static void link() throws Exception {
        mapRequirementAndBugTypes();
        // the picker's chosen issues reach the link service (the panel's client callback)
        TestCaseToRequirementLinkService links = ComponentAccessor.getOSGiComponentInstanceOfType(TestCaseToRequirementLinkService.class);
        // The link is made as the admin user, with a list holding the single requirement key
        // SYN-4.
        links.linkRequirement("SYN-1", Arrays.asList("SYN-4"), ComponentAccessor.getUserManager().getUserByName("admin"));
        reqId = ComponentAccessor.getIssueManager().getIssueObject("SYN-4").getId();
    }



    @Test
    public void linkShowsOnBothPages() throws Exception {
        HttpResponse<String> testCase = get("/browse/SYN-1");
        // If the panel marker is missing, indexOf gives -1 and substring throws, so the test
        // errors rather than failing an assertion.
        String panel = testCase.body().substring(testCase.body().indexOf("id=\"requirement-panel\""));
        // Only the first 400 characters after the marker are searched, so SYN-4 must sit inside
        // the panel and not just anywhere on the page; fewer than 400 remaining characters would
        // throw.
        assertTrue(panel, panel.substring(0, 400).contains("SYN-4"));
        HttpResponse<String> covered = get("/secure/ShowTestCaseCoverageDetail.jspa?reqId=" + reqId);
        assertEquals(200, covered.statusCode());
        assertTrue(covered.body(), covered.body().contains("/browse/SYN-1"));
        // SYN-2 was never linked, so it must not be listed as covering the requirement.
        assertFalse(covered.body().contains("/browse/SYN-2"));
    }

    @Test
    public void pickerLeavesOutLinkedRequirements() throws Exception {
        // The issue type is wrapped in %27 quotes and the query is empty; SYN-5 is an unlinked
        // requirement and is offered, while SYN-4 is already linked to SYN-1 and is left out.
        HttpResponse<String> picked = get("/rest/synapse/1.0/issuePicker/issues?searchIssueType=%27Requirement%27"
                + "&currentIssueKey=SYN-1&serviceName=tc2reqlink-service&query=");
        assertEquals(200, picked.statusCode());
        assertTrue(picked.body().contains("SYN-5"));
        assertFalse(picked.body().contains("SYN-4"));
    }

    @Test
    public void pickerFromRequirementOffersTestCasesButNotItself() throws Exception {
        String dialog = get("/secure/ShowIssuePicker.jspa?issueKey=SYN-4&serviceName=requirement-service&linkIssueType=%27Test%20Case%27&linkIssueName=Test%20cases").body();
        assertTrue(dialog, dialog.contains("<input type=\"hidden\" name=\"serviceName\" value=\"requirement-service\">"));
        HttpResponse<String> picked = get("/rest/synapse/1.0/issuePicker/issues?searchIssueType=%27Test%20Case%27"
                + "&currentIssueKey=SYN-4&serviceName=requirement-service&query=");
        assertEquals(200, picked.statusCode());
        assertTrue(picked.body().contains("SYN-1"));
        // SYN-4 is the current issue here, so it must not be offered as a link to itself.
        assertFalse(picked.body().contains("SYN-4"));
    }

    @Test
    public void withoutLicenceThePanelsOfferNoPicker() throws Exception {
        // Both pages are joined so a single assertion checks that neither panel links to the
        // picker action.
        String page = get("/browse/SYN-4").body() + get("/browse/SYN-1").body();
        assertFalse(page.contains("ShowIssuePicker.jspa"));
    }
}
