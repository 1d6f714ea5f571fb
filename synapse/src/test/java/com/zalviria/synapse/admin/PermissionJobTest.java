/*
 * Checks the permission matrix page and the conditions that decide which panels and links each
 * user sees on issue pages. Pages are fetched as a named user through os_username and inspected
 * for element ids. Permissions are changed through ConfigService.updatePermission and the project
 * mapping through the SaveConfiguration form. Each test puts the setting it changed back in a
 * finally block, so the other tests see the state left by the setup.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.bean.PermissionEntityInputBean;
import com.zalviria.synapse.service.ConfigService;

/** The permission matrix and the conditions that show or hide each part (admin allowed, tester refused). */
public class PermissionJobTest extends HostTestCase {

    @BeforeClass
    public static void testersAndLeadsAreAdministrators() throws Exception {
        // A 302 redirect is the form's success response; the other tests rely on this
        // configuration being saved.
        assertEquals(302, configure("-1").statusCode());
    }

    /**
     * Posts the whole configuration form on every call. Only the project mapping varies; the issue
     * types are looked up by name through typeId.
     */
    private static java.net.http.HttpResponse<String> configure(String projects) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("reqMappedType", typeId("Requirement"));
        form.put("bugMappedType", typeId("Bug"));
        form.put("mappedProjects", projects);
        form.put("mappedTester", "10002");
        form.put("mappedTestLead", "10002");
        form.put("maximumImport", "100");
        form.put("maximumIssueResult", "100");
        return post("/secure/SaveConfiguration.jspa", form);
    }


    /**
     * Changes one permission for one role directly through the service, without an HTTP call.
     */
    private static void permit(String permission, String role, boolean configured) throws Exception {
        PermissionEntityInputBean bean = new PermissionEntityInputBean();
        bean.setPermission(permission);
        bean.setRole(role);
        bean.setConfigured(configured);
        host.getContainer().getComponentOfType(ConfigService.class).updatePermission(bean);
    }

    /**
     * os_username chooses the user the page is rendered for; "nobody" yields the anonymous view
     * used below.
     */
    private static String page(String key, String user) throws Exception {
        return get("/browse/" + key + "?os_username=" + user).body();
    }

    /**
     * Matches the exact id attribute, so a part whose id merely starts with the name does not
     * count.
     */
    private static boolean shows(String page, String part) {
        return page.contains("id=\"" + part + "\"");
    }

    @Test
    public void matrixDecidesWhoManagesTestPlans() throws Exception {
        String matrix = get("/secure/ShowSynapsePermissions.jspa").body();
        // The X sits in the third cell before the change and is joined by one in the fourth once
        // "anyone" is granted.
        assertTrue(matrix, matrix.contains("<tr><td>Manage test plans</td><td></td><td>X</td><td></td></tr>"));
        assertTrue(shows(page("SYN-3", "admin"), "synapse-add-test-cycle"));
        assertFalse(shows(page("SYN-3", "tester"), "synapse-add-test-cycle"));

        // Revoked in the finally block even if an assertion fails, so later tests see the default
        // again.
        permit("manage-testplans", "anyone", true);
        try {
            matrix = get("/secure/ShowSynapsePermissions.jspa").body();
            assertTrue(matrix, matrix.contains("<tr><td>Manage test plans</td><td></td><td>X</td><td>X</td></tr>"));
            assertTrue(shows(page("SYN-3", "tester"), "synapse-add-test-cycle"));
        } finally {
            permit("manage-testplans", "anyone", false);
        }
    }

    @Test
    public void issueTypeAndManageConditions() throws Exception {
        String testCase = page("SYN-1", "admin");
        String plan = page("SYN-3", "admin");
        String requirement = page("SYN-4", "admin");
        String bug = page("SYN-6", "admin");
        // Each check pairs a page that must show a part with one whose issue type or user must
        // hide it.
        assertTrue(shows(testCase, "test-step-panel") && !shows(bug, "test-step-panel"));
        assertTrue(shows(plan, "test-cycle-panel") && !shows(testCase, "test-cycle-panel"));
        assertTrue(shows(bug, "test-case-bug-panel") && !shows(testCase, "test-case-bug-panel"));
        assertTrue(shows(testCase, "synapse-test-step-import") && !shows(page("SYN-1", "tester"), "synapse-test-step-import"));
        assertTrue(shows(requirement, "synapse-requirement-tree") && !shows(page("SYN-4", "tester"), "synapse-requirement-tree"));
    }

    @Test
    public void browsePermissionAndProjectMappingHidePanels() throws Exception {
        // Browsing is limited to the testlead role, so admin keeps the panel and tester loses it.
        permit("browse-synapse-panels", "anyone", false);
        permit("browse-synapse-panels", "testlead", true);
        try {
            assertTrue(shows(page("SYN-1", "admin"), "test-step-panel"));
            String refused = page("SYN-1", "tester");
            assertFalse(refused, shows(refused, "test-step-panel"));
            // synapserm's conditions always show their panel
            assertTrue(shows(refused, "rm-requirement-member-panel"));
        } finally {
            permit("browse-synapse-panels", "anyone", true);
            permit("browse-synapse-panels", "testlead", false);
        }
        // Changing the mapping away from "-1" hides the plug-in's panel even for admin, while the
        // synapserm panel stays.
        assertEquals(302, configure("99999").statusCode());
        try {
            String unmapped = page("SYN-1", "admin");
            assertFalse(shows(unmapped, "test-step-panel"));
            assertTrue(shows(unmapped, "rm-requirement-member-panel"));
        } finally {
            configure("-1");
        }
        // Checked after both settings are restored, which confirms that tester sees the panel
        // again.
        assertTrue(shows(page("SYN-1", "tester"), "test-step-panel"));
    }

    @Test
    public void signedInAndEditableConditions() throws Exception {
        String tester = page("SYN-1", "tester");
        assertTrue(shows(tester, "synapse-filters") && shows(tester, "synapse-issue-clone-panel"));
        // No such user signs in, so this page shows what an anonymous visitor gets.
        String anonymous = page("SYN-1", "nobody");
        assertFalse(anonymous, shows(anonymous, "synapse-filters"));
        assertFalse(shows(anonymous, "synapse-issue-clone-panel"));
    }
}
