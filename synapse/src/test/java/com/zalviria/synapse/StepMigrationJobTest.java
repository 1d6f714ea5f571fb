/*
 * Tests the migration of test steps from another tool's step table into the plugin. The class
 * setup creates that table directly over the host's database connection and fills it with three
 * step rows for SYN-1 and SYN-2. The tests then drive the migration's show and import pages over
 * HTTP and read the result from the issue pages. Only test cases that have no steps yet are
 * filled, so SYN-2 is given a step of its own beforehand and keeps it.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;

/** Migration of steps from the other tool's step table over the host's database connection. */
public class StepMigrationJobTest extends HostTestCase {

    @BeforeClass
    public static void otherToolsTable() throws Exception {
        // Uses the host's own database connection, so the migration reads the same table that is
        // created here.
        try (Connection c = new DefaultOfBizConnectionFactory().getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE AO_7DEABF_TESTSTEP (ID INT PRIMARY KEY, ISSUE_ID BIGINT, ORDER_ID INT, STEP VARCHAR(255), DATA VARCHAR(255), RESULT VARCHAR(255))");
            // Each row holds the row id, an issue key (resolved to an id below), the order, the
            // step, the data and the result. SYN-1's rows are given in reverse order, and the
            // second row has no data.
            Object[][] rows = { { 1, "SYN-1", 2, "Type the password", "secret", "Signed in" }, { 2, "SYN-1", 1, "Open the sign-in page", null, "The form shows" },
                    { 3, "SYN-2", 1, "Type a wrong password", "oops", "Refused" } };
            try (PreparedStatement p = c.prepareStatement("INSERT INTO AO_7DEABF_TESTSTEP VALUES (?,?,?,?,?,?)")) {
                for (Object[] r : rows) {
                    p.setInt(1, (Integer) r[0]);
                    // ISSUE_ID holds the numeric issue id, looked up from the key at insert time.
                    p.setLong(2, ComponentAccessor.getIssueManager().getIssueObject((String) r[1]).getId());
                    p.setInt(3, (Integer) r[2]);
                    p.setString(4, (String) r[3]);
                    p.setString(5, (String) r[4]);
                    p.setString(6, (String) r[5]);
                    p.executeUpdate();
                }
            }
            // Commits explicitly so that the inserted rows are visible to the connections the
            // migration uses.
            c.commit();
        }
    }

    @Test
    public void stepsOfTestCasesWithoutStepsAreMigrated() throws Exception {
        long syn2 = ComponentAccessor.getIssueManager().getIssueObject("SYN-2").getId();
        // Gives SYN-2 a step of its own through the step import servlet, so the migration must
        // skip it.
        TestStepsJobTest.multipart("/plugins/servlet/testStepImport?issueId=" + syn2, Map.of(), "Step,Expected Result\nKept step,Kept\n");

        String page = post("/secure/ZephyrImportTestCase.jspa", Map.of("formPost", "true")).body();
        // Only SYN-1 lacked steps, so exactly one test case is migrated.
        assertTrue(page, page.contains("Test cases migrated: 1"));

        String panel = get("/browse/SYN-1").body();
        // The steps must appear in ORDER_ID order, 1 before 2, even though they were inserted the
        // other way round; first > 0 also requires the first row to be found.
        int first = panel.indexOf("<td>1</td><td><p>Open the sign-in page</p></td><td><p>The form shows</p></td>");
        assertTrue(panel, first > 0 && panel.indexOf("<td>2</td><td><p>Type the password</p></td><td><p>Signed in</p></td>") > first);
        String syn2Page = get("/browse/SYN-2").body();
        assertTrue(syn2Page.contains("Kept step"));
        assertFalse(syn2Page.contains("Type a wrong password"));

        // a second run finds every test case with steps and migrates none
        assertTrue(post("/secure/ZephyrImportTestCase.jspa", Map.of("formPost", "true")).body().contains("Test cases migrated: 0"));
    }

    @Test
    public void showPageCountsTheOtherToolsTestCasesAndWarnsWhileItIsEnabled() throws Exception {
        String testCaseType = ComponentAccessor.getIssueManager().getIssueObject("SYN-1").getIssueType().getName();
        // Stores the test case type name wrapped in double quotes, for example "\"Test Case\"",
        // which lets the page count the table's two test cases.
        ComponentAccessor.getComponent(JiraPropertySetFactory.class).buildCachingPropertySet("ZephyrPlugin", 1L)
                .setString("zephyr.issuetype.testcase", "\"" + testCaseType + "\"");
        String page = get("/secure/ShowZephyrImportTestCase.jspa").body();
        assertTrue(page, page.contains("Test cases found: 2"));
        assertFalse(page, page.contains("The other tool is still enabled."));

        // Setting this property makes the page see the other tool as enabled; the finally block
        // clears it again, so later tests see it disabled.
        System.setProperty("host.plugins", "com.thed.zephyr.je");
        try {
            assertTrue(get("/secure/ShowZephyrImportTestCase.jspa").body().contains("<p>The other tool is still enabled.</p>"));
        } finally {
            System.clearProperty("host.plugins");
        }
    }

    @Test
    public void importWithoutTheFormIsRefused() throws Exception {
        // A POST without the formPost field is refused with a message instead of starting the
        // migration.
        String page = post("/secure/ZephyrImportTestCase.jspa", Map.of()).body();
        assertTrue(page, page.contains("<p>Invalid import request.</p>"));
    }
}
