/*
 * Checks the grid column configuration of the test-cycle module through its REST endpoints:
 * fetching the column picker for a given user, saving a user's choice, restoring the default and
 * refusing an empty choice. fetch() always asks with summary locked and labels excluded, so every
 * assertion on the picker HTML reflects those two rules. Columns are kept per user: admin's saved
 * choice does not show for tester, who is offered the module default instead.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.core.column.config.service.ColumnConfigService;
import com.zalviria.synapse.service.TestCycleService;

/** Grid column configuration (REST columnConfig/*): fetch, save, restore the default. */
public class ColumnConfigJobTest extends HostTestCase {
    private static final String COLUMNS = "/rest/synapse/1.0/columnConfig/";

    private static long projectId() {
        return ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId();
    }

    /**
     * The os_username parameter picks whose columns are fetched; the body is returned only after a
     * 200.
     */
    private static String fetch(String user) throws Exception {
        HttpResponse<String> fetched = get(COLUMNS + "fetchColConfig?componentId=grid&projectId=" + projectId()
                + "&moduleName=test-cycle&lockFields=summary&excludeFields=labels&os_username=" + user);
        assertEquals(fetched.body(), 200, fetched.statusCode());
        return fetched.body();
    }

    @Test
    public void columnsAreSavedFetchedAndRestored() throws Exception {
        // Before any save, nothing is checked for admin.
        assertFalse(fetch("admin").contains("checked"));
        HttpResponse<String> saved = postJson(COLUMNS + "saveColumnConfig", "{\"project\":" + projectId()
                + ",\"module\":\"test-cycle\",\"category\":\"web-page\",\"configFields\":[{\"fieldId\":\"summary\",\"fieldName\":\"Summary\",\"type\":\"jira\"},"
                + "{\"fieldId\":\"priority\",\"fieldName\":\"Priority\",\"type\":\"jira\"}]}");
        assertEquals("{\"html\":\"success\"}", saved.body());

        String mine = fetch("admin");
        // The picker HTML arrives inside a JSON string, hence the escaped quotes; summary is both
        // checked and disabled because fetch() locks it.
        assertTrue(mine, mine.contains("value=\\\"summary\\\" data-type=\\\"jira\\\" checked=\\\"checked\\\" disabled=\\\"disabled\\\"/> Summary"));
        assertTrue(mine, mine.contains("value=\\\"priority\\\" data-type=\\\"jira\\\" checked=\\\"checked\\\"/> Priority"));
        assertFalse(mine, mine.contains("value=\\\"status\\\" data-type=\\\"jira\\\" checked"));
        // Labels is left out entirely, since fetch() excludes it.
        assertFalse(mine, mine.contains("Labels"));
        assertFalse(mine, mine.contains("<form")); // saving is the REST call (a JSON body), no form can send it
        // another user's grid keeps its own (no) columns
        assertFalse(fetch("tester").contains("checked"));

        // Restoring the default clears admin's saved columns, so nothing is checked again.
        assertEquals("{\"html\":\"success\"}", postJson(COLUMNS + "restoreDefaultColumnConfig", "{\"project\":" + projectId() + ",\"module\":\"test-cycle\"}").body());
        assertFalse(fetch("admin").contains("checked"));
    }

    @Test
    public void atLeastOneColumnIsKept() throws Exception {
        // An empty configFields list is refused with 500 and a plain-text message.
        HttpResponse<String> refused = postJson(COLUMNS + "saveColumnConfig", "{\"project\":" + projectId() + ",\"module\":\"test-cycle\",\"configFields\":[]}");
        assertEquals(500, refused.statusCode());
        assertEquals("Select at least one column.", refused.body());
    }

    @Test
    public void moduleDefaultIsThereFromTheStart() throws Exception {
        ColumnConfigService columns = host.getContainer().getComponentOfType(ColumnConfigService.class);
        // The test-cycle module has a default in category web-page without any prior save.
        assertEquals("web-page", columns.getDefaultColumnConfig("test-cycle").getCategory());
        Long plan = ComponentAccessor.getIssueManager().getIssueObject("SYN-3").getId();
        // Plan SYN-3 gets SYN-1 as its single member, so the started cycle has one run, which the
        // totalRecords of 1 checks.
        ok(post("/rest/synapse/1.0/testPlanMember/addMembers", Map.of("testPlanId", "" + plan, "testCaseKeys", "SYN-1")));
        Integer cycle = host.getContainer().getComponentOfType(TestCycleService.class).addCycle(plan, "Grid", "", "Draft", null, null).getID();
        host.getContainer().getComponentOfType(TestCycleService.class).progressCycleWorkflow(cycle, "Start");
        // the run list answers before anyone has opened the cycle's page
        assertTrue(ok(get("/rest/synapse/1.0/testCycle/getCycleRuns?cycleId=" + cycle + "&pageNumber=1")).contains("\"totalRecords\":1,"));
        // with no columns of his own the user is offered the module's default
        assertTrue(fetch("tester").contains("name=\\\"moduleName\\\" value=\\\"test-cycle\\\""));
    }
}
