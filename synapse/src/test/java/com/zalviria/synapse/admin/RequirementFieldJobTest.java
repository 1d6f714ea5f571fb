/*
 * Checks that a test case's page lists its linked requirements in the Requirements field as an
 * HTML list, and that the list follows linking and delinking. field cuts that markup out of the
 * issue page; the test links SYN-1 to two requirements, compares, then removes one link.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;

/** The requirement calculated field on a test case's page (RequirementCalculatedCustomFieldType). */
public class RequirementFieldJobTest extends HostTestCase {

    /**
     * Returns the markup from "<b>Requirements:</b>" up to, but not including, the next "</div>".
     */
    private static String field(String key) throws Exception {
        String page = get("/browse/" + key).body();
        int start = page.indexOf("<b>Requirements:</b>");
        return page.substring(start, page.indexOf("</div>", start));
    }

    @Test
    public void fieldListsTheLinkedRequirements() throws Exception {
        get("/secure/ShowConfiguration.jspa"); // maps the requirement and bug issue types
        TestCaseToRequirementLinkService links = host.getContainer().getComponentOfType(TestCaseToRequirementLinkService.class);
        links.linkRequirement("SYN-1", Arrays.asList("SYN-4", "SYN-5"), ComponentAccessor.getUserManager().getUserByName("admin"));

        String linked = field("SYN-1");
        assertTrue(linked, linked.contains("/browse/SYN-4\">SYN-4</a> Users sign in with a name and a password</li>"));
        assertTrue(linked, linked.contains("/browse/SYN-5\">SYN-5</a>"));
        // SYN-2 has no links, so its list is empty; the comparison is exact, trailing newline
        // included.
        assertEquals("<b>Requirements:</b> <ul class=\"field-requirements\"></ul>\n", field("SYN-2"));

        links.delinkRequirement("SYN-1", "SYN-4");
        // Fetches the page once for each of the two checks.
        assertTrue(!field("SYN-1").contains("SYN-4") && field("SYN-1").contains("SYN-5"));
    }
}
