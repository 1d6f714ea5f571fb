/*
 * Sets up one plan with a started and a draft cycle, two runs executed today by "tester", two bugs
 * and a requirement linked to both test cases, then checks the requirement-based, test execution,
 * date-wise and burndown reports plus saved filters and e-mail subscriptions over HTTP. The static
 * helpers at the end are shared with the other report tests: filter() saves a filter through the
 * REST endpoint, subscription() builds the form for a new subscription, runSubscriptionJob() runs
 * the mail job in-process, and mails()/mail() read the host's outbox files. row() and between()
 * cut parts out of HTML, and as() switches the logged-in user for direct service calls.
 */
package com.zalviria.synapse.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.email.SubscriptionEmailBuilder;
import com.zalviria.synapse.email.SubscriptionEmailJob;
import com.zalviria.synapse.manager.SynapseMailer;
import com.zalviria.synapse.service.JobRunInfoService;
import com.zalviria.synapse.service.SynapseSubscriptionService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;

/**
 * Requirement-based reports, test execution reports and the date-wise one, test case burndown, saved
 * report filters and report e-mail subscriptions and their sending.
 * Plan SYN-3 holds SYN-1 and SYN-2; cycle A runs both, executed today by "tester": SYN-1 passed, SYN-2 failed with the bugs
 * SYN-6 (High, reported by admin) and SYN-7 (reported today by tester). Requirement SYN-4 is covered by both test cases.
 */
public class ReportsJobTest extends HostTestCase {
    /**
     * Set in data(): cycleA is started and planned from today to two days on; draftCycle is never
     * started.
     */
    static Integer cycleA;
    static Integer draftCycle;

    @BeforeClass
    public static void data() throws Exception {
        mapRequirementAndBugTypes();
        as("admin");
        Issue plan = issue("SYN-3");
        component(TestPlanMemberService.class).addMembers(plan.getId(), Arrays.asList("SYN-1", "SYN-2"));
        TestCycleService cycles = component(TestCycleService.class);
        // Planned start today and end two days on; the burndown's ideal line spans exactly these
        // three dates.
        cycleA = cycles.addCycle(plan.getId(), "Cycle A", "QA", "b1", day(0), day(2)).getID();
        cycles.progressCycleWorkflow(cycleA, "Start");
        // Cycle B gets no workflow step, so it stays Draft and the burndown refuses it.
        draftCycle = cycles.addCycle(plan.getId(), "Cycle B", "QA", "b2", null, null).getID();
        TestRunService runs = component(TestRunService.class);
        // Runs exist once the cycle is started; each is assigned to "tester".
        for (TestRunOutputBean run : runs.getTestRuns(cycleA)) {
            runs.assignTestRun(run.getID(), "tester", false);
        }
        // The bug is raised and the runs executed as "tester", so the date-wise report credits
        // tester with today's executions and one raised defect.
        as("tester");
        MutableIssue bug = ComponentAccessor.getIssueFactory().getIssue();
        bug.setProjectObject(plan.getProjectObject());
        bug.setIssueType(issue("SYN-6").getIssueType());
        bug.setSummary("Wrong password message is blank");
        bug.setReporter(user("tester"));
        Issue raised = ComponentAccessor.getIssueManager().createIssueObject(user("tester"), bug);
        // The tests and mails refer to this bug by key, so setup fails unless the new key is
        // SYN-7.
        assertEquals("SYN-7", raised.getKey());
        for (TestRunOutputBean run : runs.getTestRuns(cycleA)) {
            // SYN-1's run passes; the other run fails and gets both bugs.
            boolean first = run.getTestCaseId().equals(issue("SYN-1").getId());
            runs.updateTestRunStatus(run.getID(), first ? "Passed" : "Failed");
            if (!first) {
                runs.addTestRunBug(run.getID(), issue("SYN-6").getId(), "tester");
                runs.addTestRunBug(run.getID(), raised.getId(), "tester");
            }
        }
        TestCaseToRequirementLinkService links = component(TestCaseToRequirementLinkService.class);
        // Both test cases cover SYN-4, which is why its rows count 2 test cases and 2 runs.
        links.linkRequirement("SYN-1", Arrays.asList("SYN-4"), user("admin"));
        links.linkRequirement("SYN-2", Arrays.asList("SYN-4"), user("admin"));
        as(null);
        get("/browse/SYN-3"); // the project the user works in
    }

    @Test
    public void requirementBasedReportShowsFourKindsAndExportsEach() throws Exception {
        HttpResponse<String> show = get("/secure/ShowRequirementBasedReport.jspa?projectKey=SYN");
        assertEquals(200, show.statusCode());
        // The form must carry the requirement JQL field.
        assertTrue(show.body(), show.body().contains("name=\"reqJql\""));
        String report = get("/secure/GenerateRequirementBasedReport.jspa?projectKey=SYN&reqJql=" + enc("project = SYN")
                + "&testPlan=SYN-3&testCycle=" + cycleA).body();
        assertTrue(report, report.contains("Test cycle: Cycle A"));
        // execution: test cases, executed, not executed
        assertTrue(report, report.contains("<tr><td>SYN-4</td><td>Users sign in with a name and a password</td><td>2</td><td>2</td><td>0</td></tr>"));
        // status: runs, passed, failed, blocked, not tested, NA
        assertTrue(report, report.contains("<td>2</td><td>1</td><td>1</td><td>0</td><td>0</td><td>0</td></tr>"));
        // defects (run-defect links) and defect status (resolved, unresolved)
        assertTrue(report, row(report, "SYN-4", 2).contains("<td>2</td>") && row(report, "SYN-4", 2).contains("SYN-6") && row(report, "SYN-4", 2).contains("SYN-7"));
        // The fourth SYN-4 row is the defect status table: 2 defects, 0 resolved, 2 unresolved.
        assertTrue(report, row(report, "SYN-4", 3).endsWith("<td>2</td><td>0</td><td>2</td>"));
        // SYN-5 has no linked test cases, so every one of its counts is 0.
        assertTrue(report, row(report, "SYN-5", 0).endsWith("<td>0</td><td>0</td><td>0</td>"));
        // Each pair maps a reportType value to the file name its export must carry.
        String[][] kinds = { { "TestCaseExecutionReport", "ReqBasedTCExecutionReport" }, { "TestCaseStatusReport", "ReqBasedTCExecutionStatusReport" },
                { "DefectReport", "ReqBasedDefectReport" }, { "DefectStatusReport", "ReqBasedDefectStatusReport" } };
        for (String[] kind : kinds) {
            HttpResponse<String> export = get("/secure/ExportRequirementBasedReport.jspa?projectKey=SYN&reqJql=" + enc("project = SYN")
                    + "&testPlan=SYN-3&testCycle=" + cycleA + "&reportType=" + kind[0]);
            assertEquals(200, export.statusCode());
            // Here the file name is not quoted, unlike the ad-hoc report's export.
            assertEquals("attachment; filename=" + kind[1] + ".xls", export.headers().firstValue("Content-Disposition").orElse(""));
            assertTrue(export.body(), export.body().contains("<td>SYN-4</td>"));
        }
    }

    @Test
    public void requirementBasedReportWithoutPlanCountsRunsExecutedInTheDateRange() throws Exception {
        // No plan is given, so the report counts runs executed from today to tomorrow.
        String inRange = get("/secure/GenerateRequirementBasedReport.jspa?projectKey=SYN&reqJql=" + enc("key = SYN-4")
                + "&fromDate=" + date(0) + "&toDate=" + date(1)).body();
        // The second SYN-4 row is the status table: 2 runs, 1 passed, 1 failed.
        assertTrue(inRange, row(inRange, "SYN-4", 1).endsWith("<td>2</td><td>1</td><td>1</td><td>0</td><td>0</td><td>0</td>"));
        assertFalse(inRange, inRange.contains("<td>SYN-5</td>"));
        String before = get("/secure/GenerateRequirementBasedReport.jspa?projectKey=SYN&reqJql=" + enc("key = SYN-4")
                + "&fromDate=" + date(-5) + "&toDate=" + date(-1)).body();
        // Runs made today fall outside a range ending yesterday, yet the SYN-4 row still shows,
        // with zeros.
        assertTrue(before, row(before, "SYN-4", 0).endsWith("<td>0</td><td>0</td><td>0</td>"));
        // A from date after the to date must give the prompt and no rows.
        String reversed = get("/secure/GenerateRequirementBasedReport.jspa?projectKey=SYN&reqJql=&fromDate=" + date(1) + "&toDate=" + date(0)).body();
        assertTrue(reversed, reversed.contains("Enter the executed dates."));
        assertFalse(reversed, reversed.contains("<td>SYN-4</td>"));
    }

    @Test
    public void requirementBasedReportListsOnlyRequirementsOfAnOrJql() throws Exception {
        // The JQL matches SYN-4 and SYN-1, but only requirements become rows.
        String report = get("/secure/GenerateRequirementBasedReport.jspa?projectKey=SYN&reqJql=" + enc("key = SYN-4 OR key = SYN-1")
                + "&testPlan=SYN-3&testCycle=" + cycleA).body();
        assertTrue(report, report.contains("<tr><td>SYN-4</td>"));
        // SYN-1 is a test case, not a requirement
        assertFalse(report, report.contains("<td>SYN-1</td>"));
    }

    @Test
    public void requirementReportMailListsOnlyRequirementsOfAnOrJql() throws Exception {
        // The filter query carries the same OR JQL as jqlSearchText, so the mailed report must
        // drop SYN-1 too.
        post("/secure/SaveNewSynapseSubscription.jspa", subscription("Or coverage mail", filter(SynapseFilterModuleEnum.MODULE_REQ_BASED_REPORT,
                "Or coverage", "projectKey:SYN;testPlan:SYN-3;testCycle:" + cycleA + ";jqlSearchText:key = SYN-4 OR key = SYN-1"), "tester"));
        runSubscriptionJob();
        String mail = mail("Or coverage mail", "tester@example.com");
        assertTrue(mail, mail.contains("<tr><td>SYN-4</td>"));
        assertFalse(mail, mail.contains("<td>SYN-1</td>"));
    }

    @Test
    public void testExecutionReportsShowSixKindsAndExportEach() throws Exception {
        // Both forms are checked: the test execution form has a tester field, and the date-wise
        // form posts to its generate action.
        assertTrue(get("/secure/ShowTestExecutionReport.jspa?projectKey=SYN").body().contains("name=\"tester\""));
        assertTrue(get("/secure/ShowExecDateWiseReport.jspa?projectKey=SYN").body().contains("GenerateExecDateWiseReport"));
        String report = get("/secure/GenerateTestExecutionReport.jspa?projectKey=SYN&testPlan=SYN-3").body();
        // by tester and by cycle: total, passed, failed, blocked, not tested, NA
        assertTrue(report, report.contains("<tr><td>Tester</td><td>2</td><td>1</td><td>1</td><td>0</td><td>0</td><td>0</td></tr>"));
        assertTrue(report, report.contains("<tr><td>Cycle A</td><td>2</td><td>1</td><td>1</td><td>0</td><td>0</td><td>0</td></tr>"));
        // defects by tester and by cycle: one High (SYN-6), two in all
        assertTrue(report, report.contains("<tr><td>Tester</td><td> 0</td><td>1</td>"));
        // The second row headed Tester and the second headed Cycle A are the defect tables, each
        // ending with a total of 2.
        assertTrue(report, row(report, "Tester", 1).endsWith("<td>2</td>") && row(report, "Cycle A", 1).endsWith("<td>2</td>"));
        String dateWise = get("/secure/GenerateExecDateWiseReport.jspa?projectKey=SYN&testPlan=SYN-3").body();
        // The date-wise report shows dates as MM/dd/yyyy, unlike the yyyy-MM-dd used in request
        // parameters.
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        // runs executed today by Tester, then defects Tester raised today (SYN-7 only: SYN-6 is admin's)
        assertTrue(dateWise, row(dateWise, today, 0).equals("<td>" + today + "</td><td>2</td><td>2</td>"));
        // The second row for today counts defects: SYN-7 only.
        assertTrue(dateWise, row(dateWise, today, 1).equals("<td>" + today + "</td><td>1</td><td>1</td>"));
        // Each export must come back as .xls and contain a tester, cycle or date first cell.
        String[] kinds = { "TestCaseExecutionVsTesterReport", "TesterVsDefectReport", "TestExecutionVsTestCycle", "TestCycleVsDefectReport",
                "ExecutedDateVsTesterExecRuns", "ExecutedDateVsDefect" };
        for (String kind : kinds) {
            HttpResponse<String> export = get("/secure/ExportTestExecutionReport.jspa?projectKey=SYN&testPlan=SYN-3&reportType=" + kind);
            assertEquals(200, export.statusCode());
            assertTrue(kind, export.headers().firstValue("Content-Disposition").orElse("").endsWith(".xls"));
            assertTrue(kind + export.body(), export.body().contains("<td>Tester</td>") || export.body().contains("<td>Cycle A</td>")
                    || export.body().contains("<td>" + today + "</td>"));
        }
    }

    @Test
    public void testExecutionReportFiltersByTesterAndDates() throws Exception {
        // Admin executed no runs, so neither tester nor cycle rows appear.
        String admin = get("/secure/GenerateTestExecutionReport.jspa?projectKey=SYN&testPlan=SYN-3&tester=admin").body();
        assertFalse(admin, admin.contains("<td>Tester</td>"));
        assertFalse(admin, admin.contains("<td>Cycle A</td>"));
        // Without a plan a date range is enough; today's two runs fall inside it.
        String inRange = get("/secure/GenerateTestExecutionReport.jspa?projectKey=SYN&fromDate=" + date(0) + "&toDate=" + date(1)).body();
        assertTrue(inRange, inRange.contains("<tr><td>Tester</td><td>2</td><td>1</td><td>1</td>"));
        // Neither plan nor dates gives the prompt and no rows.
        String noDates = get("/secure/GenerateTestExecutionReport.jspa?projectKey=SYN").body();
        assertTrue(noDates, noDates.contains("Enter a From date/To Date."));
        assertFalse(noDates, noDates.contains("<td>Tester</td>"));
    }

    @Test
    public void burndownFollowsTheCycleDays() throws Exception {
        assertTrue(get("/secure/ShowTestCaseBurnDownReport.jspa?projectKey=SYN").body().contains("name=\"testCycleId\""));
        // idealRunsPerDay=1 makes the ideal line drop by one run a day.
        String report = get("/secure/GenerateTestCaseBurnDownReport.jspa?projectKey=SYN&testPlanId=SYN-3&testCycleId=" + cycleA
                + "&idealRunsPerDay=1").body();
        // The first table is the actual line; the last table, up to the end of the page, is the
        // ideal line.
        String actual = report.substring(report.indexOf("<table"), report.indexOf("</table>"));
        String ideal = report.substring(report.lastIndexOf("<table"));
        // both runs burnt today; the ideal line drops one a day until the planned end
        assertTrue(actual, actual.contains("<tr><td>" + date(0) + "</td><td>2</td></tr>\n<tr><td>" + date(0) + "</td><td>0</td></tr>"));
        // The actual line goes on to the planned end date at 0 remaining.
        assertTrue(actual, actual.contains("<tr><td>" + date(2) + "</td><td>0</td></tr>"));
        assertTrue(ideal, ideal.contains("<tr><td>" + date(0) + "</td><td>2</td></tr>\n<tr><td>" + date(1) + "</td><td>1</td></tr>\n<tr><td>"
                + date(2) + "</td><td>0</td></tr>"));
        // The draft cycle is refused with its status named.
        String draft = get("/secure/GenerateTestCaseBurnDownReport.jspa?projectKey=SYN&testPlanId=SYN-3&testCycleId=" + draftCycle).body();
        assertTrue(draft, draft.contains("No burndown for a cycle in status Draft."));
        // A non-numeric cycle id gives the invalid-cycle message.
        String invalid = get("/secure/GenerateTestCaseBurnDownReport.jspa?projectKey=SYN&testPlanId=SYN-3&testCycleId=x1").body();
        assertTrue(invalid, invalid.contains("Invalid Test Cycle"));
    }

    @Test
    public void savedFiltersAreListedForTheirOwnerAndReport() throws Exception {
        // The save-as dialog's form must post to the REST addFilter endpoint.
        assertTrue(get("/secure/ShowSaveAsDialog.jspa?moduleName=report").body().contains("action=\"/rest/synapse/1.0/synapseFilter/addFilter\""));
        // Two filters are saved as admin for different report modules; a third is saved as
        // "tester" through os_username.
        Integer reqFilter = filter(SynapseFilterModuleEnum.MODULE_REQ_BASED_REPORT, "Coverage of SYN-4", "jqlSearchText:key = SYN-4");
        filter(SynapseFilterModuleEnum.MODULE_TEST_EXEC_BASED_REPORT, "Plan runs", "testPlan:SYN-3");
        ok(post("/rest/synapse/1.0/synapseFilter/addFilter?os_username=tester", Map.of("projectId", "" + issue("SYN-1").getProjectObject().getId(),
                "moduleName", SynapseFilterModuleEnum.MODULE_REQ_BASED_REPORT.getName(), "filterName", "Tester's own", "filterQuery", "testPlan:SYN-3")));
        // The filter list shows only the calling user's filters.
        String mine = get("/secure/ShowSynapseFilters.jspa").body();
        assertTrue(mine, mine.contains("<td>Coverage of SYN-4</td>") && mine.contains("<td>Plan runs</td><td>"));
        assertFalse(mine, mine.contains("Tester's own"));
        assertTrue(get("/secure/ShowSynapseFilters.jspa?os_username=tester").body().contains("Tester's own"));
        // The report form lists only filters of its own module, each as "name: query".
        String show = get("/secure/ShowRequirementBasedReport.jspa?projectKey=SYN").body();
        assertTrue(show, show.contains("<li>Coverage of SYN-4: jqlSearchText:key = SYN-4</li>"));
        assertFalse(show, show.contains("Plan runs") || show.contains("Tester's own"));
        // updateFilter renames the filter in place; its id stays valid for the delete below.
        ok(post("/rest/synapse/1.0/synapseFilter/updateFilter", Map.of("filterId", "" + reqFilter, "filterName", "Coverage")));
        assertTrue(get("/secure/ShowSynapseFilters.jspa").body().contains("<td>Coverage</td>"));
        // Deleting answers "true" and removes the filter from the report form.
        assertEquals("true", ok(post("/rest/synapse/1.0/synapseFilter/deleteFilter", Map.of("filterId", "" + reqFilter))));
        assertFalse(get("/secure/ShowRequirementBasedReport.jspa?projectKey=SYN").body().contains("<li>Coverage"));
    }

    @Test
    public void subscriptionIsCreatedEditedSentAndDeleted() throws Exception {
        Integer filterId = filter(SynapseFilterModuleEnum.MODULE_REQ_BASED_REPORT, "Weekly coverage",
                "projectKey:SYN;testPlan:SYN-3;testCycle:" + cycleA + ";jqlSearchText:key = SYN-4");
        assertTrue(get("/secure/ShowNewSynapseSubscription.jspa").body().contains("<option value=\"" + filterId + "\""));
        post("/secure/SaveNewSynapseSubscription.jspa", subscription("Coverage mail", filterId, "tester"));
        String list = get("/secure/ShowSynapseSubscriptions.jspa").body();
        // A list row starts with the subscription name, then its filter's name.
        assertTrue(list, row(list, "Coverage mail", 0).startsWith("<td>Coverage mail</td><td>Weekly coverage</td>"));
        assertTrue(list, row(list, "Coverage mail", 0).contains("<td>Tester</td><td>true</td>"));
        // The id is cut from the row's edit link, between "subscriptionId=" and the next "&".
        Integer id = Integer.valueOf(between(row(list, "Coverage mail", 0), "subscriptionId=", "&"));
        assertTrue(get("/secure/ShowEditSynapseSubscription.jspa?subscriptionId=" + id + "&filterId=" + filterId).body()
                .contains("value=\"Coverage mail\""));
        // Saving an existing subscription renames it and adds admin to the recipients.
        post("/secure/SaveSynapseSubscription.jspa", Map.of("subscriptionId", String.valueOf(id), "filterId", String.valueOf(filterId),
                "subscriptionName", "Coverage of SYN-4", "recipients", "tester, admin", "active", "true"));
        list = get("/secure/ShowSynapseSubscriptions.jspa").body();
        // Recipients are listed by display name, in the order given.
        assertTrue(list, row(list, "Coverage of SYN-4", 0).contains("<td>Weekly coverage</td>") && list.contains("<td>Tester, Administrator</td>"));
        assertFalse(list, list.contains("Coverage mail"));

        runSubscriptionJob();
        String mail = mail("Coverage of SYN-4", "tester@example.com");
        assertTrue(mail, mail.contains("Content-Type: text/html"));
        // the requirement-based report of plan SYN-3, cycle A: 2 test cases, both executed; 1 passed, 1 failed
        assertTrue(mail, mail.contains("<tr><td>SYN-4</td><td>Users sign in with a name and a password</td><td>2</td><td>2</td><td>0</td></tr>"));
        assertTrue(mail, mail.contains("<td>2</td><td>1</td><td>1</td><td>0</td><td>0</td><td>0</td></tr>"));
        // mail() throws unless admin got a copy too.
        mail("Coverage of SYN-4", "admin@example.com");
        // After sending, the job's last-run record for this subscription reads SUCCESS.
        assertEquals("SUCCESS", component(JobRunInfoService.class).getLastRunInfo(id).getStatus());
        // scheduleChanged=true is sent together with a daily schedule at 14:30, weekends included.
        Map<String, String> daily = new HashMap<>(Map.of("subscriptionId", String.valueOf(id), "filterId", String.valueOf(filterId),
                "subscriptionName", "Coverage of SYN-4", "recipients", "tester", "active", "true", "scheduleChanged", "true"));
        daily.putAll(Map.of("schedule", "daily", "scheduleTime", "14:30", "includeWeekend", "true"));
        post("/secure/SaveSynapseSubscription.jspa", daily);
        list = get("/secure/ShowSynapseSubscriptions.jspa").body();
        // The time is shown in 12-hour form: 14:30 becomes "At 02:30 PM".
        assertTrue(list, row(list, "Coverage of SYN-4", 0).contains("<td>At 02:30 PM</td><td>Tester</td>"));

        post("/secure/DeleteSynapseSubscription.jspa", Map.of("deleteSubscriptionId", String.valueOf(id)));
        assertFalse(get("/secure/ShowSynapseSubscriptions.jspa").body().contains("Coverage of SYN-4"));
    }

    @Test
    public void subscriptionInputIsChecked() throws Exception {
        Integer filterId = filter(SynapseFilterModuleEnum.MODULE_TEST_EXEC_BASED_REPORT, "Checked", "testPlan:SYN-3");
        // Map.of gives an immutable map, so the form is copied into a HashMap before its entries
        // are removed or replaced.
        Map<String, String> form = new HashMap<>(subscription("Checked mail", filterId, "tester"));
        form.remove("filterId");
        // Without a filterId the subscription is rejected as invalid.
        assertTrue(post("/secure/SaveNewSynapseSubscription.jspa", form).body().contains("Invalid subscription."));
        form.put("filterId", String.valueOf(filterId));
        form.put("subscriptionName", "");
        assertTrue(post("/secure/SaveNewSynapseSubscription.jspa", form).body().contains("Enter a subscription name."));
        form.put("subscriptionName", "Checked mail");
        // One unknown user makes the whole recipient list fail, naming that user.
        form.put("recipients", "tester,nobody");
        assertTrue(post("/secure/SaveNewSynapseSubscription.jspa", form).body().contains("User name 'nobody' is invalid"));
        form.put("recipients", "tester");
        form.put("scheduleTime", "");
        assertTrue(post("/secure/SaveNewSynapseSubscription.jspa", form).body().contains("Invalid time."));
        form.put("scheduleTime", "09:30");
        // The first valid save succeeds, so posting the same form again hits the duplicate-name
        // check.
        post("/secure/SaveNewSynapseSubscription.jspa", form);
        assertTrue(post("/secure/SaveNewSynapseSubscription.jspa", form).body().contains("A subscription with this name already exists."));
        // nor may another subscription be renamed to it
        post("/secure/SaveNewSynapseSubscription.jspa", subscription("Other mail", filterId, "tester"));
        String list = get("/secure/ShowSynapseSubscriptions.jspa").body();
        String other = between(row(list, "Other mail", 0), "subscriptionId=", "&");
        assertTrue(post("/secure/SaveSynapseSubscription.jspa", Map.of("subscriptionId", other, "filterId", String.valueOf(filterId),
                "subscriptionName", "Checked mail", "recipients", "tester", "active", "true")).body().contains("A subscription with this name already exists."));
        list = get("/secure/ShowSynapseSubscriptions.jspa").body();
        // Both refusals leave exactly one "Checked mail" row.
        assertEquals(list, 1, list.split("<td>Checked mail</td>", -1).length - 1);
    }

    @Test
    public void eachDueActiveSubscriptionSendsItsReport() throws Exception {
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        post("/secure/SaveNewSynapseSubscription.jspa", subscription("Execution mail",
                filter(SynapseFilterModuleEnum.MODULE_TEST_EXEC_BASED_REPORT, "Execution", "projectKey:SYN;testPlan:SYN-3"), "tester"));
        post("/secure/SaveNewSynapseSubscription.jspa", subscription("Date mail",
                filter(SynapseFilterModuleEnum.MODULE_EXEC_DATE_WISE_REPORT, "Dates", "projectKey:SYN;testPlan:SYN-3"), "tester"));
        Map<String, String> inactive = new HashMap<>(subscription("Paused mail",
                filter(SynapseFilterModuleEnum.MODULE_EXEC_DATE_WISE_REPORT, "Paused", "projectKey:SYN;testPlan:SYN-3"), "tester"));
        // Leaving out "active" saves the subscription as inactive.
        inactive.remove("active");
        post("/secure/SaveNewSynapseSubscription.jspa", inactive);
        Map<String, String> daily = new HashMap<>(subscription("Nightly mail",
                filter(SynapseFilterModuleEnum.MODULE_EXEC_DATE_WISE_REPORT, "Nightly", "projectKey:SYN;testPlan:SYN-3"), "tester"));
        daily.put("schedule", "daily");
        daily.put("includeWeekend", "true");
        // The hour is (now + 2) % 22 + 1, always in 1..22 and never the current hour: at 10 it
        // gives 13:00, at 20 it gives 01:00, at 23 it gives 04:00.
        daily.put("scheduleTime", String.format("%02d:00", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 22 + 1)); // not this hour
        post("/secure/SaveNewSynapseSubscription.jspa", daily);
        assertTrue(get("/secure/ShowSynapseSubscriptions.jspa").body().contains("<td>Nightly mail</td>"));
        // a report that fails (no such plan) sends no mail
        post("/secure/SaveNewSynapseSubscription.jspa", subscription("Missing mail",
                filter(SynapseFilterModuleEnum.MODULE_TEST_EXEC_BASED_REPORT, "Missing", "projectKey:SYN;testPlan:SYN-99"), "tester"));
        // The suite is created as admin through the service, then the user is cleared again.
        as("admin");
        TestSuiteService suites = component(TestSuiteService.class);
        Integer suite = suites.addRootTestSuite(issue("SYN-1").getProjectObject().getId(), "Login").getID();
        suites.addMember(suite, Arrays.asList(issue("SYN-1").getId(), issue("SYN-2").getId()), TestSuiteMemberTypeEnum.TESTCASE);
        as(null);
        // the other report kinds the lookup factory builds: their own figures are their reports' business
        String[][] others = { { "Plan mail", "TEST_PLAN_REPORT", "testPlanKey:SYN-3;runStatus:Passed,Failed" },
                { "Cycle mail", "TEST_CYCLE_REPORT", "testPlanKey:SYN-3;testCycle:" + cycleA + ";jiraFields:summary;customFields:none" },
                { "Matrix mail", "MODULE_DEFECT_MATRIX_REPORT", "projectKey:SYN;testPlan:SYN-3;testCycle:" + cycleA + ";adhoc:false;x:priority;y:status" },
                { "Suite mail", "MODULE_TEST_SUITE_REPORT", "projectKey:SYN;testPlan:SYN-3;cycles:" + cycleA + ";suite:" + suite } };
        for (String[] other : others) {
            post("/secure/SaveNewSynapseSubscription.jspa", subscription(other[0],
                    filter(SynapseFilterModuleEnum.valueOf(other[1]), other[1], other[2]), "tester"));
        }

        // One job run handles every subscription saved so far.
        runSubscriptionJob();
        for (String[] other : others) {
            String mail = mail(other[0], "tester@example.com");
            // Each of these mails only has to mention one of the plan's issues.
            assertTrue(mail, mail.contains("SYN-6") || mail.contains("SYN-2"));
        }
        String cycleMail = mail("Cycle mail", "tester@example.com");
        assertTrue(cycleMail, cycleMail.contains("<tr><th>Test Case</th><th>Summary</th><th>Tester</th>"));
        String execution = mail("Execution mail", "tester@example.com");
        assertTrue(execution, execution.contains("<tr><td>Tester</td><td>2</td><td>1</td><td>1</td><td>0</td><td>0</td><td>0</td></tr>"));
        assertTrue(execution, execution.contains("<tr><td>Cycle A</td><td>2</td><td>1</td><td>1</td>"));
        String dates = mail("Date mail", "tester@example.com");
        assertTrue(dates, dates.contains("<tr><td>" + today + "</td><td>2</td><td>2</td></tr>"));
        assertTrue(dates, dates.contains("<tr><td>" + today + "</td><td>1</td><td>1</td></tr>"));
        // The inactive, not-yet-due and failing subscriptions send nothing.
        assertEquals(0, mails("Paused mail").size());
        assertEquals(0, mails("Nightly mail").size());
        assertEquals(0, mails("Missing mail").size());
    }

    /** The owner's (admin's) filter for a report, saved as the save-as dialog submits it; its id. */
    static Integer filter(SynapseFilterModuleEnum module, String name, String query) throws Exception {
        // The project id comes from SYN-1's project; the reply is JSON text.
        String saved = ok(post("/rest/synapse/1.0/synapseFilter/addFilter", Map.of("projectId", "" + issue("SYN-1").getProjectObject().getId(),
                "category", "report", "moduleName", module.getName(), "filterType", "report", "filterName", name, "filterQuery", query)));
        // The id is the text between "\"id\":" and the next comma, so the reply needs a field
        // after id.
        return Integer.valueOf(between(saved, "\"id\":", ","));
    }

    /** The new-subscription form: due every minute. */
    static Map<String, String> subscription(String name, Integer filterId, String recipients) {
        // The cron expression has a seconds field: it fires at second 0 of every minute;
        // scheduleTime is sent even though the schedule is cron.
        return Map.of("subscriptionName", name, "filterId", String.valueOf(filterId), "schedule", "cron", "cronExpression", "0 * * * * ?",
                "scheduleTime", "09:00", "recipients", recipients, "active", "true");
    }

    /** Runs the host's scheduled subscription job now, with the data the plug-in's scheduler gives it. */
    static void runSubscriptionJob() {
        // The job reads its services from this map under these keys; execute runs in the calling
        // thread.
        Map<String, Object> data = new HashMap<>();
        data.put("synapseSubscriptionService", component(SynapseSubscriptionService.class));
        data.put("jobRunInfoService", component(JobRunInfoService.class));
        data.put("subscriptionEmailBuilder", component(SubscriptionEmailBuilder.class));
        data.put("synapseMailer", component(SynapseMailer.class));
        new SubscriptionEmailJob().execute(data);
    }

    /** The outbox mails with this subject. */
    static List<String> mails(String subject) throws Exception {
        List<String> found = new ArrayList<>();
        // listFiles gives null when the outbox folder does not exist yet, which is treated as no
        // mail.
        File[] files = new File(host.home(), "outbox").listFiles();
        for (File file : files == null ? new File[0] : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // The subject is matched as a whole header line, so "Coverage mail" does not match a
            // subject "Coverage mail 2".
            if (text.contains("\nSubject: " + subject + "\n")) {
                found.add(text);
            }
        }
        return found;
    }

    static String mail(String subject, String to) throws Exception {
        for (String text : mails(subject)) {
            // The To header must be the mail's first line and name exactly this address.
            if (text.startsWith("To: " + to + "\n")) {
                return text;
            }
        }
        throw new AssertionError("No mail '" + subject + "' to " + to);
    }

    static String between(String text, String from, String to) {
        // Takes the first occurrence of from, then everything up to the next to after it:
        // between("x?subscriptionId=12&y", "subscriptionId=", "&") gives "12".
        int start = text.indexOf(from) + from.length();
        return text.substring(start, text.indexOf(to, start));
    }

    /** The cells of the n-th table row (0-based) that starts with the given cell text. */
    static String row(String html, String firstCell, int n) {
        // Starting at -1 makes the first search begin at 0; each later search starts just after
        // the last match, so n = 1 finds the second such row.
        int at = -1;
        for (int i = 0; i <= n; i++) {
            at = html.indexOf("<tr><td>" + firstCell + "</td>", at + 1);
            assertTrue(firstCell + " row " + n + " in " + html, at >= 0);
        }
        // Skips the four characters of "<tr>", so the result starts with "<td>" and stops before
        // the row's "</tr>".
        return html.substring(at + 4, html.indexOf("</tr>", at));
    }

    static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String date(int days) {
        // The yyyy-MM-dd form is the one the fromDate, toDate and burndown dates use.
        return new SimpleDateFormat("yyyy-MM-dd").format(day(days));
    }

    static Date day(int days) {
        // Shifts the current moment by whole days and keeps the time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    static ApplicationUser user(String name) {
        return ComponentAccessor.getUserManager().getUserByName(name);
    }

    static void as(String name) {
        // null logs out; any other name must be an existing user.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(name == null ? null : user(name));
    }

}
