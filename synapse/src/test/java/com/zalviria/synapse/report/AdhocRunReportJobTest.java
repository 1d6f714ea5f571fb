/*
 * Creates three ad-hoc runs once for the class through TestRunService, then checks the ad-hoc run
 * report over HTTP: the form, the generated HTML table, its spreadsheet export, narrowing by
 * execution type, JQL and date range, and a subscription mail built from a saved filter. The setup
 * hook sets the logged-in user for the service calls and clears it when done. Rows are counted
 * with count() on a marker string. The subscription test borrows ReportsJobTest's static helpers
 * to save the filter, run the mail job in-process and read the outbox.
 */
package com.zalviria.synapse.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.service.TestRunService;

/** The ad-hoc run report (and its subscription e-mail). As "tester": SYN-1 failed (bug SYN-6) then passed, SYN-2 blocked, all today. */
public class AdhocRunReportJobTest extends HostTestCase {

    @BeforeClass
    public static void data() throws Exception {
        mapRequirementAndBugTypes();
        // The service calls below run as "tester"; the login is set back to null at the end of the
        // hook.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("tester"));
        TestRunService runs = host.getContainer().getComponentOfType(TestRunService.class);
        // Only the failed run's id is kept, because the bug is linked to it after its status is
        // set; the other two runs are used once, so their ids are chained inline.
        Integer failed = runs.createAdhocTestRun(id("SYN-1"), "tester").getID();
        runs.updateTestRunStatus(failed, "Failed");
        runs.addTestRunBug(failed, id("SYN-6"), "tester");
        // A second run of SYN-1 ending Passed gives SYN-1 two runs: "all" then shows three rows
        // and "latest" shows two.
        runs.updateTestRunStatus(runs.createAdhocTestRun(id("SYN-1"), "tester").getID(), "Passed");
        runs.updateTestRunStatus(runs.createAdhocTestRun(id("SYN-2"), "tester").getID(), "Blocked");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
    }

    @Test
    public void reportListsEveryAdhocRunAndExports() throws Exception {
        HttpResponse<String> show = get("/secure/ShowAdhocTestRunReport.jspa?projectKey=SYN");
        assertEquals(200, show.statusCode());
        // The form's executionType select must offer "all" first, directly followed by "latest".
        assertTrue(show.body(), show.body().contains("<select name=\"executionType\"><option value=\"all\">All</option><option value=\"latest\">"));
        String report = get("/secure/GenerateAdhocTestRunReport.jspa?projectKey=SYN&executionType=all").body();
        // The marker matches only data rows, whose first cell is an issue link: both SYN-1 runs
        // plus SYN-2's make 3.
        assertEquals(report, 3, count(report, "<tr><td><a href="));
        assertTrue(report, report.contains("SYN-1</a></td><td>Sign in with a valid password</td><td>Passed</td><td>Tester</td>"));
        assertTrue(report, report.contains("SYN-1</a></td><td>Sign in with a valid password</td><td>Failed</td><td>Tester</td>"));
        assertTrue(report, report.contains("<td>SYN-6</td></tr>"));
        assertTrue(report, report.contains("SYN-2</a></td><td>Reject a wrong password</td><td>Blocked</td><td>Tester</td>"));
        HttpResponse<String> export = get("/secure/ExportAdhocTestRunReport.jspa?projectKey=SYN&executionType=all");
        // The export is served as an attachment with a quoted .xls file name; its key cells carry
        // no links, so rows are counted by a plain "SYN-" marker instead.
        assertEquals("attachment; filename=\"AdhocTestRunReport.xls\"", export.headers().firstValue("Content-Disposition").orElse(""));
        assertTrue(export.body(), export.body().contains("<tr><td>SYN-1</td><td>Sign in with a valid password</td><td>Failed</td><td>Tester</td>"));
        // In the export the bug cell has a space after the key, unlike the HTML report's cell.
        assertTrue(export.body(), export.body().contains("<td>SYN-6 </td></tr>"));
        assertEquals(export.body(), 3, count(export.body(), "<tr><td>SYN-"));
    }

    @Test
    public void latestRunOnlyUnlessAllAndJqlNarrowsTheTestCases() throws Exception {
        String latest = get("/secure/GenerateAdhocTestRunReport.jspa?projectKey=SYN&executionType=latest").body();
        // With "latest" only the newest run per test case remains: SYN-1's Passed run replaces its
        // Failed one, giving 2 rows.
        assertEquals(latest, 2, count(latest, "<tr><td><a href="));
        assertTrue(latest, latest.contains("SYN-1</a></td><td>Sign in with a valid password</td><td>Passed</td>"));
        // The JQL is URL-encoded; "summary ~ wrong" matches only SYN-2's summary, so one row is
        // left.
        String wrong = get("/secure/GenerateAdhocTestRunReport.jspa?projectKey=SYN&executionType=all&jql="
                + URLEncoder.encode("summary ~ wrong", StandardCharsets.UTF_8)).body();
        assertEquals(wrong, 1, count(wrong, "<tr><td><a href="));
        assertTrue(wrong, wrong.contains("SYN-2</a>"));
    }

    @Test
    public void dateRangeKeepsRunsExecutedOnThoseDays() throws Exception {
        // Every run was made today, so a one-day range of today on both ends keeps all three.
        String today = get("/secure/GenerateAdhocTestRunReport.jspa?projectKey=SYN&executionType=all&startDate=" + date(0)
                + "&endDate=" + date(0)).body();
        assertEquals(today, 3, count(today, "<tr><td><a href="));
        // Three days ago up to yesterday leaves today out, so no rows remain and the empty-report
        // note shows instead.
        String before = get("/secure/GenerateAdhocTestRunReport.jspa?projectKey=SYN&executionType=all&startDate=" + date(-3)
                + "&endDate=" + date(-1)).body();
        assertEquals(before, 0, count(before, "<tr><td><a href="));
        assertTrue(before, before.contains("No ad-hoc runs."));
        // A non-date startDate together with an empty endDate must give the invalid-date message.
        String bad = get("/secure/GenerateAdhocTestRunReport.jspa?projectKey=SYN&executionType=all&startDate=today&endDate=").body();
        assertTrue(bad, bad.contains("Invalid date."));
    }

    @Test
    public void adhocSubscriptionMailsTheReport() throws Exception {
        // The saved query holds key:value pairs separated by ";:;"; startDate, endDate and jql are
        // given with empty values.
        Integer filterId = ReportsJobTest.filter(SynapseFilterModuleEnum.ADHOC_RUN_REPORT, "Ad-hoc runs",
                "executionType:all;:;startDate:;:;endDate:;:;jql:;:;projectKey:SYN");
        post("/secure/SaveNewSynapseSubscription.jspa", ReportsJobTest.subscription("Ad-hoc mail", filterId, "admin"));
        // The job runs synchronously, so the mail to the owner "admin" is already in the outbox
        // when it is read.
        ReportsJobTest.runSubscriptionJob();
        String mail = ReportsJobTest.mail("Ad-hoc mail", "admin@example.com");
        assertEquals(mail, 3, count(mail, "<tr><td><a href="));
        assertTrue(mail, mail.contains("SYN-1</a></td><td>Sign in with a valid password</td><td>Failed</td><td>Tester</td>"));
    }

    static int count(String text, String part) {
        // Splitting on the quoted literal with limit -1 keeps trailing empty pieces, so pieces =
        // matches + 1; e.g. "a<x>b<x>" gives ["a","b",""], 3 - 1 = 2. Without -1 a match at the
        // very end would be missed; empty text gives [""] and 0.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    static String date(int days) {
        // Calendar.add rolls over month and year ends, so -1 on the first of a month yields the
        // last day of the previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // The yyyy-MM-dd form is the one the startDate and endDate parameters take.
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    static Long id(String key) {
        // The issue manager gives null for an unknown key, in which case getId throws
        // NullPointerException.
        return ComponentAccessor.getIssueManager().getIssueObject(key).getId();
    }

}
