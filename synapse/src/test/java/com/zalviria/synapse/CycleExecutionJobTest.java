/*
 * Runs a test cycle end to end through HTML pages, the testCycle REST calls under REST, and
 * plug-in services. Each test makes its own plan with TestCycleJobTest.newPlan, and startedCycle
 * adds and starts a cycle with one run per member. run then finds a run by its test case key.
 * configure saves the global configuration, mails reads the outbox, and multipart builds form
 * uploads by hand. The host is started once per class, so a configuration saved by configure stays
 * in effect for the tests that run after it. Mails sent by earlier tests also stay in the outbox.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.service.ActiveJobService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;

/**
 * The execution of a cycle (runs, paging, run details and steps, status and bulk status, assignment,
 * adjusting the test cases, defects, the suite hierarchy), run attachments, and the run-assignment e-mail.
 */
public class CycleExecutionJobTest extends HostTestCase {
    /**
     * Prefix of the testCycle REST resource. The calls append the method name and query.
     */
    private static final String REST = "/rest/synapse/1.0/testCycle/";

    @Test
    public void cycleRunsAreListedShownAndExecuted() throws Exception {
        // Imports two steps into SYN-1 from an uploaded CSV before the cycle starts. The rows come
        // back later as the steps of SYN-1's run.
        HttpResponse<String> steps = multipart("/plugins/servlet/testStepImport?issueId=" + issue("SYN-1").getId(), Map.of(), "importFile", "steps.csv",
                "Step,Expected Result\nOpen the sign-in page,The form shows\nType the password,Accepted\n");
        assertEquals("success", steps.body());
        Issue plan = TestCycleJobTest.newPlan("Execution plan", true);
        // The cycle's runs are made when it starts, so run(cycle, ...) can find them right after.
        Integer cycle = startedCycle(plan, "Run 1");
        TestRunOutputBean run = run(cycle, "SYN-1");

        String page = get("/secure/ShowTestCycleRunDetail.jspa?cycleId=" + cycle + "&tpId=" + plan.getId()).body();
        assertTrue(page, page.contains("<h2>Run 1</h2>"));
        // The row is matched whole, with id, linked key, summary and status, so any change to the
        // table markup breaks it.
        assertTrue(page, page.contains("<td>TR" + run.getID() + "</td><td><a href=\"/browse/SYN-1\">SYN-1</a></td><td>Sign in with a valid password</td><td>Not Tested</td>"));
        // Two runs: the plan's members are SYN-1 and SYN-2, both used below.
        assertTrue(page, page.contains("Test runs: 2"));

        String first = get(REST + "getCycleRuns?cycleId=" + cycle + "&pageNumber=1").body();
        // The page HTML travels inside a JSON string, so its quotes appear escaped as \" in the
        // body.
        assertTrue(first, first.contains("id=\\\"run-" + run.getID() + "\\\""));
        // The tail of the JSON is matched exactly, so any change to the paging fields or their
        // order breaks this assertion.
        assertTrue(first, first.endsWith("\"totalRecords\":2,\"remainingRecords\":-98,\"pageNumber\":2,\"showAll\":true,\"showHide\":false}"));
        // A page past the last record has empty html.
        assertTrue(get(REST + "getCycleRuns?cycleId=" + cycle + "&pageNumber=2").body().startsWith("{\"html\":\"\","));

        // the run with its steps, made from the test case's steps when the cycle started
        String detail = get("/secure/ShowTestRunDetail.jspa?runId=" + run.getID() + "&cycleId=" + cycle).body();
        assertTrue(detail, detail.contains("<h2>Test run TR" + run.getID() + ": Sign in with a valid password</h2>"));
        assertTrue(detail, detail.contains("<td>Open the sign-in page</td><td>The form shows</td><td></td><td>Not Tested</td>"));
        assertTrue(detail, detail.contains("<td>Type the password</td><td>Accepted</td><td></td><td>Not Tested</td>"));
        String stepsHtml = get(REST + "getTestSteps?testRunId=" + run.getID() + "&columnCount=6&testPlan=" + plan.getKey()).body();
        // The JSON writer escapes '/' as '\/', hence the escaped closing tags. The leading 1 is
        // the step's number.
        assertTrue(stepsHtml, stepsHtml.contains("<td>1<\\/td><td><p>Open the sign-in page<\\/p><\\/td><td><p>The form shows<\\/p><\\/td>"));

        // bulk status, with its progress kept under the key
        HttpResponse<String> bulk = postJson(REST + "bulkStatusUpdate?cycleId=" + cycle + "&status=Passed&progressKey=bulk-" + cycle,
                run.getID() + "," + run(cycle, "SYN-2").getID());
        assertEquals("SUCCESS", bulk.body());
        // A value of 1.0 is read once the update has returned, so the job is complete by then.
        assertEquals("1.0", host.getContainer().getComponentOfType(ActiveJobService.class).getJobDetails("bulk-" + cycle).getValue());
        assertTrue(get("/secure/ShowTestRunDetail.jspa?runId=" + run.getID() + "&cycleId=" + cycle).body().contains("Result: Passed | Tester:  | Executed by: Administrator"));
        page = get("/secure/ShowTestCycleRunDetail.jspa?cycleId=" + cycle + "&tpId=" + plan.getId()).body();
        // The summary row for unassigned runs is matched whole.
        assertTrue(page, page.contains("<tr><td>Unassigned</td><td>2</td><td>2</td><td>0</td><td>0</td><td>0</td><td>0</td></tr>"));

        // a run named by its key leads to its cycle's page
        HttpResponse<String> byKey = get("/secure/ShowRunDetails.jspa?runID=TR" + run.getID());
        assertEquals(302, byKey.statusCode());
        String location = byKey.headers().firstValue("Location").get();
        assertTrue(location, location.endsWith("/secure/ShowTestCycleRunDetail.jspa?cycleId=" + cycle + "&runId=TR" + run.getID() + "&tpId=" + plan.getId() + "&bookMark="));
        // The Location is cut down to its path because get prepends the host's base URL.
        assertTrue(get(location.substring(location.indexOf("/secure/"))).body().contains("<h2>Run 1</h2>"));
    }

    @Test
    public void runsAreAssignedAdjustedAndTheirDefectsShown() throws Exception {
        // Saves the configuration, with notifications off, before runs are assigned and bugs
        // raised.
        configure(false);
        Issue plan = TestCycleJobTest.newPlan("Assign plan", true);
        Integer cycle = startedCycle(plan, "Assign 1");
        String tp = "" + plan.getId();
        // selectedRuns is a comma-separated list of run ids. Both runs go to the user named
        // tester.
        HttpResponse<String> assigned = post("/secure/AssignTestRunComplete.jspa", Map.of("cycleId", "" + cycle, "tpId", tp,
                "selectedRuns", run(cycle, "SYN-1").getID() + "," + run(cycle, "SYN-2").getID(), "runTester", "tester"));
        assertEquals(302, assigned.statusCode());
        assertTrue(assigned.headers().firstValue("Location").get().contains("/secure/ShowTestCycleRunDetail.jspa?cycleId=" + cycle + "&tpId=" + tp));
        String page = get("/secure/ShowTestCycleRunDetail.jspa?cycleId=" + cycle + "&tpId=" + tp).body();
        assertTrue(page, page.contains("<tr><td>Tester</td><td>2</td>"));

        // a bug raised from a run shows among the cycle's defects
        Integer failed = run(cycle, "SYN-2").getID();
        // The bug is added as tester. Setting the user back to null keeps the calls after it from
        // acting as tester.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("tester"));
        runs().addTestRunBug(failed, issue("SYN-6").getId(), "tester");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
        String defects = get("/secure/ViewTestCycleDefects.jspa?cycleId=" + cycle + "&tpId=" + tp + "&category=cycle").body();
        assertTrue(defects, defects.contains("SYN-6"));
        assertTrue(defects, defects.contains("The sign-in page accepts an empty password"));
        assertTrue(get("/secure/ShowTestCycleRunDetail.jspa?cycleId=" + cycle + "&tpId=" + tp).body().contains("<a href=\"/browse/SYN-6\">SYN-6</a>"));

        // adjusting keeps the runs of the chosen members only
        String adjust = get("/secure/ShowAdjustTestCase.jspa?cycleId=" + cycle + "&tpId=" + tp).body();
        assertTrue(adjust, adjust.contains("SYN-1") && adjust.contains("SYN-2"));
        // ModifyTestCycle takes plan-member ids, not issue ids, so the member is looked up for
        // plan and issue.
        Integer keep = members().getTestPlanMember(plan.getId(), issue("SYN-2").getId()).getID();
        // Only SYN-2's member is selected, so SYN-1's run is taken out of the cycle.
        assertEquals(302, post("/secure/ModifyTestCycle.jspa", Map.of("cycleId", "" + cycle, "tpId", tp, "selectedMemberIds", "" + keep)).statusCode());
        List<TestRunOutputBean> left = runs().getTestRuns(cycle);
        assertEquals(1, left.size());
        assertEquals("SYN-2", left.get(0).getTestCaseKey());
        // and brings a member back as a new run
        Integer back = members().getTestPlanMember(plan.getId(), issue("SYN-1").getId()).getID();
        // Selecting SYN-1's member again makes a fresh run for it. The count of 2 covers the kept
        // run and the new one.
        post("/secure/ModifyTestCycle.jspa", Map.of("cycleId", "" + cycle, "tpId", tp, "selectedMemberIds", keep + "," + back));
        assertEquals(2, runs().getTestRuns(cycle).size());
    }

    @Test
    public void cycleRunsFollowTheSuiteHierarchy() throws Exception {
        Issue plan = TestCycleJobTest.newPlan("Hierarchy plan", true);
        long projectId = plan.getProjectObject().getId();
        TestSuiteService suites = host.getContainer().getComponentOfType(TestSuiteService.class);
        TestSuiteOutputBean root = suites.addRootTestSuite(projectId, "Web");
        // A tree node request that adds suite Forms under the root suite. The parent's key2 is the
        // root's id, and key3 is the project on both levels.
        String forms = "{\"treeType\":\"grouped-leaves\",\"category\":\"test-suite\",\"treeName\":\"t\",\"nodeLevel\":\"1\",\"name\":\"Forms\",\"key1\":\"\",\"key2\":\"\",\"key3\":\""
                + projectId + "\",\"parent\":{\"treeType\":\"grouped-leaves\",\"category\":\"test-suite\",\"nodeLevel\":\"0\",\"key2\":\"" + root.getID() + "\",\"key3\":\"" + projectId + "\"}}";
        assertEquals(200, postJson("/rest/synapse/1.0/synapseTree/addTreeNode", forms).statusCode());
        // The sub-suite's id is read back by name, since addTreeNode's reply is not read.
        TestSuiteOutputBean sub = suites.getTestSuites(projectId, "Forms").get(0);
        // Puts SYN-1 into the sub-suite before the cycle starts.
        assertEquals(200, postJson("/rest/synapse/1.0/testSuite/linkTestSuiteMembers", "{\"linkIssueKeys\":[\"SYN-1\"],\"memberType\":\"0\",\"testSuiteId\":\""
                + sub.getID() + "\",\"nodeLevel\":\"2\"}").statusCode());
        Integer cycle = startedCycle(plan, "Tree 1");
        Integer runId = run(cycle, "SYN-1").getID();

        HttpResponse<String> tree = get(REST + "getRunsWithHierarchy?projectId=" + projectId + "&cycleId=" + cycle);
        assertEquals(tree.body(), 200, tree.statusCode());
        assertTrue(tree.body(), tree.body().contains("Web"));
        assertTrue(tree.body(), tree.body().contains("Forms"));
        // The root suite gets a run count and the sub-suite a status bar, both keyed by suite id.
        assertTrue(tree.body(), tree.body().contains("<span id=\\\"count-" + root.getID() + "\\\"") && tree.body().contains("stack-bar-" + sub.getID()));
        // Posting the root's id returns SYN-1's run even though SYN-1 sits only in the sub-suite.
        // The runs of a suite's descendants are therefore included.
        assertEquals("[" + runId + "]", postJson(REST + "getRunsOfSuitesInACycle?projectId=" + projectId + "&cycleId=" + cycle, "" + root.getID()).body());

        // a run right under the root suite shows its tester and status, and its status once set
        postJson("/rest/synapse/1.0/testSuite/linkTestSuiteMembers", "{\"linkIssueKeys\":[\"SYN-2\"],\"memberType\":\"0\",\"testSuiteId\":\"" + root.getID() + "\",\"nodeLevel\":\"1\"}");
        assertEquals("SUCCESS", postJson(REST + "bulkStatusUpdate?cycleId=" + cycle + "&status=Failed&progressKey=tree-" + cycle, "" + run(cycle, "SYN-2").getID()).body());
        String failed = get(REST + "getRunsWithHierarchy?projectId=" + projectId + "&cycleId=" + cycle).body();
        assertTrue(failed, failed.contains(">Unassigned</span>") && failed.contains(">Failed</span>"));

        // the "adjust through suites" picker shows the sub-suite's test case as in the cycle, locked as the cycle is started
        String picker = postJson("/rest/synapse/1.0/synapseTree/expandNode", "{\"treeType\":\"grouped-leaves\",\"category\":\"test-plan\",\"treeName\":\"p\",\"nodeLevel\":\"1\",\"mode\":\"select\",\"key1\":\""
                + suites.getMemberRepresentation(sub.getID()).getID() + "\",\"key2\":\"" + sub.getID() + "\",\"key3\":\"" + cycle + "\",\"key4\":\"" + plan.getKey() + "\"}").body();
        assertTrue(picker, picker.contains("<input type=\\\"checkbox\\\" checked disabled>"));

        // expanding the sub-suite lists its runs; no licence: no run is executable, so no "Execute" link
        String node = "{\"treeType\":\"grouped-leaves\",\"category\":\"test-cycle\",\"treeName\":\"c\",\"nodeLevel\":\"1\",\"mode\":\"select\",\"key1\":\""
                + suites.getMemberRepresentation(sub.getID()).getID() + "\",\"key2\":\"" + sub.getID() + "\",\"key3\":\"" + cycle + "\"}";
        HttpResponse<String> expanded = postJson("/rest/synapse/1.0/synapseTree/expandNode", node);
        assertEquals(expanded.body(), 200, expanded.statusCode());
        assertTrue(expanded.body(), expanded.body().contains("/browse/SYN-1") && expanded.body().contains("Sign in with a valid password"));
        assertTrue(expanded.body(), expanded.body().contains("Not Tested"));
        assertFalse(expanded.body(), expanded.body().contains("ShowTestRunDetail.jspa"));
    }

    @Test
    public void wrongRunsAndStatusesAreRefused() throws Exception {
        Issue plan = TestCycleJobTest.newPlan("Refusals plan", true);
        Integer cycle = startedCycle(plan, "Wrong 1");
        // 999 is used as a run id that does not exist in this cycle.
        HttpResponse<String> bulk = postJson(REST + "bulkStatusUpdate?cycleId=" + cycle + "&status=Passed&progressKey=w", "999");
        assertEquals(500, bulk.statusCode());
        assertEquals("Invalid test run ID: 999", bulk.body());
        // a run is shown only in its own cycle
        String other = get("/secure/ShowTestRunDetail.jspa?runId=" + run(cycle, "SYN-1").getID() + "&cycleId=" + (cycle + 100)).body();
        assertTrue(other, other.contains("No run found: TR" + run(cycle, "SYN-1").getID()));
        assertTrue(get("/secure/ShowRunDetails.jspa?runID=TR999").body().contains("No run found: TR999"));
        // An id without the TR prefix is refused as invalid rather than looked up.
        assertTrue(get("/secure/ShowRunDetails.jspa?runID=9").body().contains("Invalid run: 9"));
    }

    @Test
    public void runAttachmentIsUploadedListedAndDownloaded() throws Exception {
        Issue plan = TestCycleJobTest.newPlan("Attachment plan", true);
        Integer cycle = startedCycle(plan, "Attach 1");
        Integer runId = run(cycle, "SYN-1").getID();
        assertTrue(get("/secure/ShowTestRunAttach.jspa?runId=" + runId + "&cycleId=" + cycle + "&srcType=run").body().contains("enctype=\"multipart/form-data\""));

        // Uploads one text file with the run and cycle fields. A successful upload redirects back
        // to the run.
        HttpResponse<String> uploaded = multipart("/secure/TestRunAttach.jspa", Map.of("runId", "" + runId, "cycleId", "" + cycle, "srcType", "run"),
                "fileAttachment", "screen.txt", "the page stayed blank");
        assertEquals(uploaded.body(), 302, uploaded.statusCode());
        String back = uploaded.headers().firstValue("Location").get();
        assertTrue(back, back.contains("/secure/ShowTestRunDetail.jspa?runId=" + runId + "&cycleId=" + cycle));
        assertTrue(get(back.substring(back.indexOf("/secure/"))).body().contains("screen.txt</a>"));

        String list = get("/secure/ShowTestRunAttachments.jspa?runId=" + runId).body();
        // The greedy (?s).* prefix makes the group capture the digits of the last download link in
        // the page. With no link, replaceAll leaves the whole page in id.
        String id = list.replaceAll("(?s).*downloadTRAttachment\\?attachmentId=(\\d+).*", "$1");
        assertTrue(list, list.contains(">screen.txt</a>"));
        HttpResponse<String> file = get("/plugins/servlet/downloadTRAttachment?attachmentId=" + id);
        assertEquals("the page stayed blank", file.body());
        // The file is sent as a download under its original name.
        assertTrue(file.headers().firstValue("Content-Disposition").get().startsWith("attachment; filename=\"screen.txt\""));

        // a form without a file is sent back
        HttpResponse<String> empty = multipart("/secure/TestRunAttach.jspa", Map.of("runId", "" + runId, "cycleId", "" + cycle, "srcType", "run"), null, null, null);
        assertEquals(200, empty.statusCode());
        assertTrue(empty.body(), empty.body().contains("<h2>Attach file to test run</h2>"));
        assertEquals(1, runs().getTestRunAttachments(runId).size());
    }

    @Test
    public void runAssignmentMailReachesTheTestersOutbox() throws Exception {
        Issue plan = TestCycleJobTest.newPlan("Mail plan", true);
        Integer cycle = startedCycle(plan, "Mail 1");
        Integer runId = run(cycle, "SYN-1").getID();
        // Mails are written as files into the outbox directory under the host's home.
        File outbox = new File(host.home(), "outbox");
        // testers are not notified until the configuration says so
        configure(false);
        // Earlier tests in the class may have sent mails, so counts are taken relative to this
        // starting size.
        int before = mails(outbox).size();
        post("/secure/AssignTestRunComplete.jspa", Map.of("cycleId", "" + cycle, "tpId", "" + plan.getId(), "selectedRuns", "" + runId, "runTester", "tester"));
        // With notifications off, assigning a run writes no mail.
        assertEquals(before, mails(outbox).size());

        configure(true);

        post("/secure/AssignTestRunComplete.jspa", Map.of("cycleId", "" + cycle, "tpId", "" + plan.getId(), "selectedRuns", "" + runId, "runTester", "tester"));
        List<String> sent = mails(outbox);
        assertEquals(before + 1, sent.size());
        // Reading the new mail at index before assumes the sorted file names put newer mails after
        // older ones.
        String mail = sent.get(before);
        assertTrue(mail, mail.startsWith("To: tester@example.com\n"));
        assertTrue(mail, mail.contains("Subject: Test run assigned: Sign in with a valid password\n"));
        // In the mail the link's & is HTML-escaped as &amp;.
        assertTrue(mail, mail.contains("/secure/ShowTestRunDetail.jspa?runId=" + runId + "&amp;cycleId=" + cycle));

        post("/secure/AssignTestRunComplete.jspa", Map.of("cycleId", "" + cycle, "tpId", "" + plan.getId(),
                "selectedRuns", runId + "," + run(cycle, "SYN-2").getID(), "runTester", "tester"));
        sent = mails(outbox);
        // Two runs assigned at once give one mail, not two, and its subject names the cycle.
        assertEquals(before + 2, sent.size());
        assertTrue(sent.get(before + 1), sent.get(before + 1).contains("Subject: Test runs assigned in cycle Mail 1\n"));
        assertTrue(sent.get(before + 1), sent.get(before + 1).contains(">SYN-2</a></td><td>Reject a wrong password</td>"));
    }

    /** The global configuration saved by the administrator: bugs mapped, testers notified or not. */
    private static void configure(boolean notifyTesters) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("reqMappedType", ComponentAccessor.getConstantsManager().getIssueConstantByName("IssueType", "Requirement").getId());
        config.put("bugMappedType", issue("SYN-6").getIssueType().getId());
        config.put("mappedProjects", "" + issue("SYN-6").getProjectObject().getId());
        // The tester and test-lead values are sent as they stand.
        config.put("mappedTester", "10000");
        config.put("mappedTestLead", "10002");
        // notifyTester is sent only when true. A missing field leaves notifications off, as the
        // first half of the mail test shows.
        if (notifyTesters) {
            config.put("notifyTester", "true");
        }
        config.put("maximumImport", "50");
        config.put("maximumIssueResult", "70");
        // A saved configuration answers with a redirect.
        assertEquals(302, post("/secure/SaveConfiguration.jspa", config).statusCode());
    }

    /**
     * Reads every file in the outbox as UTF-8 text, in file-name order.
     */
    private static List<String> mails(File outbox) throws Exception {
        String[] names = outbox.list();
        // list() returns null when the outbox does not exist yet, which counts as no mail.
        if (names == null) {
            return List.of();
        }
        // Sorting gives a stable order, since File.list guarantees none.
        Arrays.sort(names);
        List<String> mails = new java.util.ArrayList<>();
        for (String name : names) {
            mails.add(new String(Files.readAllBytes(new File(outbox, name).toPath()), StandardCharsets.UTF_8));
        }
        return mails;
    }

    /** A cycle of the plan, added and started over HTTP: one run per member. */
    private static Integer startedCycle(Issue plan, String name) throws Exception {
        // The reply is not checked. The lookup below fails instead if the cycle was not made.
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + plan.getId(), "cycleName", name));
        // The cycle is found by plan and name, so each test gives its cycle a name of its own.
        Integer id = host.getContainer().getComponentOfType(TestCycleService.class).getCycleByName(plan.getId(), name).getID();
        // Starting the cycle is what creates the runs.
        assertEquals(302, post("/secure/ProgressTestCycle.jspa", Map.of("tpId", "" + plan.getId(), "cycleId", "" + id, "cycleAction", "Start")).statusCode());
        return id;
    }

    /**
     * Returns the first run of the cycle for the test case. Throwing AssertionError when none
     * matches fails the test with the key in its message.
     */
    private static TestRunOutputBean run(Integer cycle, String testCaseKey) throws Exception {
        for (TestRunOutputBean run : runs().getTestRuns(cycle)) {
            if (testCaseKey.equals(run.getTestCaseKey())) {
                return run;
            }
        }
        throw new AssertionError("No run of " + testCaseKey);
    }

    private static TestRunService runs() {
        return host.getContainer().getComponentOfType(TestRunService.class);
    }

    private static TestPlanMemberService members() {
        return host.getContainer().getComponentOfType(TestPlanMemberService.class);
    }


    /** A multipart form post; the file part is left out when fileField is null. */
    static HttpResponse<String> multipart(String path, Map<String, String> fields, String fileField, String fileName, String content) throws Exception {
        // A fixed boundary, so no field value or file content may contain it.
        String b = "----j3boundary";
        StringBuilder body = new StringBuilder();
        // Each field becomes its own part, with a name header and the value after a blank line.
        // CRLF line ends are required by the multipart format.
        fields.forEach((k, v) -> body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n").append(v).append("\r\n"));
        if (fileField != null) {
            body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName)
                    .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n");
        }
        // The closing boundary ends with two dashes.
        body.append("--").append(b).append("--\r\n");
        // The base URL is private to HostTestCase, so it is taken from a GET of the root path.
        // That costs one extra request per upload.
        URI base = get("/").uri();
        // The body is sent as a string, so only text content can be uploaded this way.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
