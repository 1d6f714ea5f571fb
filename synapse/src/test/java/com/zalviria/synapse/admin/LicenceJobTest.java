/*
 * Checks that with no valid licence the plug-in's pages still render but leave out the links that
 * change data, for the administrator as well. It first asserts that hasValidLicense is false. It
 * then fetches issue, project, integration and cycle-detail pages over HTTP and searches each
 * named panel for its editing links, while read-only links such as the step export must remain.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.service.LicenseUtilService;
import com.zalviria.synapse.service.TestCycleService;

/** The host grants no licence, so every screen that checks it stays read-only (for the administrator too). */
public class LicenceJobTest extends HostTestCase {

    /**
     * Cuts the page from the element with the given id up to the next web-panel div found after
     * that id, or to the end of the page if there is none. The failing assert prints the whole
     * page.
     */
    private static String panel(String page, String key) {
        int start = page.indexOf("id=\"" + key + "\"");
        assertTrue(key + " missing: " + page, start >= 0);
        return page.substring(start, page.indexOf("<div class=\"web-panel\"", start + 1) < 0 ? page.length()
                : page.indexOf("<div class=\"web-panel\"", start + 1));
    }

    @Test
    public void screensAreReadOnlyWithoutALicence() throws Exception {
        // All the later assertions assume no licence is granted.
        assertFalse(host.getContainer().getComponentOfType(LicenseUtilService.class).hasValidLicense());

        String testCase = get("/browse/SYN-1").body();
        assertFalse(panel(testCase, "test-step-panel").contains("ShowTestStepImport.jspa"));
        // The export link stays even without a licence, so the panel itself is still rendered.
        assertTrue(panel(testCase, "test-step-panel").contains("testStepExport?issueKey=SYN-1"));
        assertFalse(panel(testCase, "requirement-panel").contains("ShowIssuePicker.jspa"));
        assertFalse(panel(testCase, "test-suite-panel").contains("ShowLinkTestSuiteInPanel.jspa"));

        String plan = get("/browse/SYN-3").body();
        assertFalse(panel(plan, "test-cycle-panel").contains("AddTestCycle.jspa"));
        assertFalse(panel(plan, "test-plan-member-panel").contains("ShowIssuePicker.jspa"));

        String requirement = get("/browse/SYN-4").body();
        assertFalse(panel(requirement, "requirement-testcase-panel").contains("ShowIssuePicker.jspa"));
        assertFalse(panel(requirement, "requirement-member-panel").contains("ShowIssuePicker.jspa"));

        // LicenseValidityCondition hides the project's import link
        String project = get("/browse/SYN?projectKey=SYN").body();
        // The report link must still appear, so only the import link is missing from the project
        // page.
        assertTrue(project.contains("id=\"synapse-testcycle-report\""));
        assertFalse(project.contains("id=\"synapse-test-case-import\""));
        assertFalse(panel(project, "test-suite-project-page-panel").contains("ShowFFTestCaseAdd.jspa"));

        String integration = get("/secure/ShowSynapseIntegration.jspa").body();
        assertFalse(integration, integration.contains("AddSynapseIntegration.jspa"));

        Long planId = ComponentAccessor.getIssueManager().getIssueObject("SYN-3").getId();
        // The cycle is created through the service rather than a screen. Its name on the detail
        // page shows that the page rendered even though the adjust link is absent.
        Integer cycle = host.getContainer().getComponentOfType(TestCycleService.class).addCycle(planId, "Licence", "", "Draft", null, null).getID();
        String details = get("/secure/ShowTestCycleRunDetail.jspa?cycleId=" + cycle).body();
        assertTrue(details, details.contains("Licence"));
        assertFalse(details, details.contains("ShowAdjustTestCase"));
    }
}
