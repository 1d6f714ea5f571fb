/*
 * Requests every web action of the plug-in descriptor, each issue page and the project page over
 * HTTP. It fails on an error status, or on shown text that holds an unfilled template reference or
 * a raw message key. prepare collects the known keys and builds a plan, three cycles, runs, a
 * suite and a requirement version, storing their ids in ARGS under placeholders.
 * everyActionRenders maps each action alias to a query string, fills in the placeholders and
 * passes the URL to check, which also follows redirects. Failures are gathered in a list and
 * reported in one assertion, so a single run names every broken page.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;

/** Every action, issue page and the project page render with no missing view, value or i18n key. */
public class RenderSweepJobTest extends HostTestCase {
    /**
     * Matches a dollar sign, optionally followed by "!", then a "{" or a letter, e.g. "${title}"
     * or "$!name"; "$5" does not match because a digit follows.
     */
    private static final Pattern UNRENDERED = Pattern.compile("\\$!?\\{|\\$!?[a-zA-Z]");
    /**
     * Matches dotted lower-case words that start with one of the listed prefixes and have at least
     * one more part, e.g. "common.save" or "synapse.tree.title"; the word boundaries keep it from
     * matching inside a longer word.
     */
    private static final Pattern KEY_LIKE = Pattern.compile("\\b(?:synapse|synapserm|errormessage|servererror|message|report|common|issue|jira|linkjiraissue)(?:\\.[a-z0-9_]+)+\\b");
    /** File uploads read a multipart request (their forms render through ShowTestRunAttach and ShowTestStepImport). */
    private static final Set<String> UPLOADS = Set.of("TestRunAttach", "TestStepImport");
    /**
     * Property names and descriptor keys, used only to label a raw-key failure as known or
     * missing; a raw key on a page fails either way.
     */
    private static final Set<String> KEYS = new HashSet<>();
    /**
     * Maps placeholder to id. Each placeholder ends with a brace, so "{cycle}" never matches
     * inside "{cycle2}", nor "{tp}" inside "{tpKey}", and the order of replacement does not change
     * the result.
     */
    private static final Map<String, String> ARGS = new LinkedHashMap<>();

    @BeforeClass
    public static void prepare() throws Exception {
        Properties p = new Properties();
        try (InputStream in = RenderSweepJobTest.class.getResourceAsStream("/synapse.properties")) {
            p.load(in);
        }
        // Every message key of the properties file counts as known.
        KEYS.addAll(p.stringPropertyNames());
        try (InputStream in = RenderSweepJobTest.class.getResourceAsStream("/atlassian-plugin.xml")) {
            // Every key="..." attribute in the descriptor counts as known, whatever element it
            // sits on.
            Matcher m = Pattern.compile("key=\"([a-z0-9_.-]+)\"").matcher(new String(in.readAllBytes()));
            while (m.find()) {
                KEYS.add(m.group(1));
            }
        }
        String pid = "" + ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId();
        Issue tc = issue("SYN-1");
        Issue req = issue("SYN-4");
        // a plan with both test cases, a started cycle (runs), a suite, a requirement version
        Issue seedPlan = issue("SYN-3");
        // Builds a new plan issue with the same project and issue type as SYN-3; all the cycles
        // below belong to this plan.
        MutableIssue plan = ComponentAccessor.getIssueFactory().getIssue();
        plan.setProjectObject(seedPlan.getProjectObject());
        plan.setIssueType(seedPlan.getIssueType());
        plan.setSummary("Sweep plan");
        plan.setReporter(ComponentAccessor.getUserManager().getUserByName("admin"));
        Issue tp = ComponentAccessor.getIssueManager().createIssueObject(plan.getReporter(), plan);
        // Adds the members through the REST call, with the keys sent as one comma-separated value.
        post("/rest/synapse/1.0/testPlanMember/addMembers", Map.of("testPlanId", "" + tp.getId(), "testCaseKeys", "SYN-1,SYN-2"));
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + tp.getId(), "cycleName", "Sweep", "cycleEnv", "QA"));
        // The create action answers with a page, so the cycle's id is looked up by plan and name;
        // this requires the three cycle names to differ.
        Integer cycle = service(TestCycleService.class).getCycleByName(tp.getId(), "Sweep").getID();
        post("/secure/ProgressTestCycle.jspa", Map.of("tpId", "" + tp.getId(), "cycleId", "" + cycle, "cycleAction", "Start"));
        // Starting the cycle created its runs; get(0) takes the first one and fails if there are
        // none.
        Integer run = service(TestRunService.class).getTestRuns(cycle).get(0).getID();
        // a second started cycle for the steps that change or delete runs, a third one to delete
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + tp.getId(), "cycleName", "Sweep 2"));
        Integer cycle2 = service(TestCycleService.class).getCycleByName(tp.getId(), "Sweep 2").getID();
        post("/secure/ProgressTestCycle.jspa", Map.of("tpId", "" + tp.getId(), "cycleId", "" + cycle2, "cycleAction", "Start"));
        Integer run2 = service(TestRunService.class).getTestRuns(cycle2).get(0).getID();
        // The third cycle is never started; only DeleteTestCycleConfirm uses it.
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + tp.getId(), "cycleName", "Sweep 3"));
        Integer cycle3 = service(TestCycleService.class).getCycleByName(tp.getId(), "Sweep 3").getID();
        Integer suite = service(TestSuiteService.class).addRootTestSuite(Long.valueOf(pid), "Sweep suite").getID();
        // Creates version 1 of the requirement, which the version actions read with versionNo=1.
        postJson("/rest/synapse/1.0/version/createVersion?issueId=" + req.getId() + "&notes=first", "");
        // Map.of takes at most ten pairs, so the eleven placeholders go in through two calls.
        ARGS.putAll(Map.of("{pid}", pid, "{tc}", "" + tc.getId(), "{req}", "" + req.getId(), "{tp}", "" + tp.getId(), "{tpKey}", tp.getKey(),
                "{cycle}", "" + cycle, "{run}", "" + run, "{suite}", "" + suite));
        ARGS.putAll(Map.of("{cycle2}", "" + cycle2, "{run2}", "" + run2, "{cycle3}", "" + cycle3));
    }

    @Test
    public void everyActionRenders() throws Exception {
        // Maps alias to query string with the placeholders still in it; an entry whose alias the
        // descriptor lacks is never requested.
        Map<String, String> q = new LinkedHashMap<>();
        String pk = "projectKey=SYN";
        for (String a : new String[] { "ShowAdhocTestRunReport", "GenerateAdhocTestRunReport", "ExportAdhocTestRunReport", "ShowDefectMatrixReport",
                "ShowRequirementBasedReport", "ShowRequirementCoverageReport", "ShowTestCaseBurnDownReport",
                "ShowTestCycleReport", "ShowTestExecutionReport", "ShowExecDateWiseReport",
                "ShowTestPlanExecutionReport", "ShowTestSuiteReport", "ShowFFTestCaseAdd",
                "ShowAddBaseline", "ShowCompareBaseline" }) {
            // These report screens need only the project key.
            q.put(a, pk);
        }
        // the report forms' parameters
        String matrix = pk + "&selectedProjectKey=SYN&testPlan={tpKey}&xAxis=priority&yAxis=status&testCycle={cycle}";
        q.put("GenerateDefectMatrixReport", matrix);
        q.put("ExportDefectMatrixReport", matrix);
        String reqBased = pk + "&reqJql=project+%3D+SYN&jql=project+%3D+SYN&testPlan={tpKey}&testCycle={cycle}&reportType=DefectReport";
        q.put("GenerateRequirementBasedReport", reqBased);
        q.put("ExportRequirementBasedReport", reqBased);
        String exec = pk + "&testPlan={tpKey}&testCycle={cycle}&reportType=TesterVsDefectReport";
        q.put("GenerateTestExecutionReport", exec);
        q.put("ExportTestExecutionReport", exec);
        String suiteReport = pk + "&selectedProjectKey=SYN&testPlan={tpKey}&testCycle={cycle}&testSuite={suite}";
        q.put("GenerateTestSuiteReport", suiteReport);
        q.put("ExportTestSuiteReport", suiteReport);
        q.put("GenerateExecDateWiseReport", pk + "&testPlan={tpKey}&testCycle={cycle}&fromDate=2026-01-01&toDate=2030-01-01");
        q.put("GenerateTestCaseBurnDownReport", pk + "&testPlanId={tpKey}&testCycleId={cycle}&idealRunsPerDay=1");
        q.put("GenerateRequirementCoverageReport", pk + "&jql=project+%3D+SYN&strategyCode=STC&testPlan={tpKey}&testCycle={cycle}");
        q.put("FFTestCaseAdd", pk + "&jql=project+%3D+SYN&tcIssueIds={tc}&testSuiteIds={suite}");
        q.put("AddBaseline", pk + "&groupName=G&baselineName=Sweep&baselineDesc=D&reqKeys=SYN-4");
        q.put("GenerateTestCycleReport", pk + "&testPlanKey={tpKey}&testCycle={cycle}");
        q.put("ExportTestCycleReport", pk + "&testPlanKey={tpKey}&testCycle={cycle}");
        q.put("GenerateTestPlanExecutionReport", pk + "&testPlanKey={tpKey}");
        q.put("ExportTestPlanExecutionReport", pk + "&testPlanKey={tpKey}&runStatus=All&includeUnassigned=true");
        // The space in "Test Case" becomes "+" when the URL is built.
        q.put("ShowIssuePicker", "issueKey={tpKey}&serviceName=testplanmember-service&linkIssueType=Test Case&linkIssueName=Test Case");
        q.put("IssuePicker", "issueKey={tpKey}&serviceName=testplanmember-service");
        for (String a : new String[] { "ShowDelete", "ShowProgressBar", "ShowSaveAsDialog", "ShowEditSaveAsDialog", "ShowCommonDelete" }) {
            // The five dialog actions all receive the same set of dialog parameters.
            q.put(a, "callBackFunction=deleteLeaf&confirmMessage=Sure&dialogTitle=Delete&moduleName=report&componentType=Report&filterCategory=report");
        }
        for (String a : new String[] { "ShowConfiguration", "SaveConfiguration", "ShowSynapseFilters", "ShowSynapseSubscriptions",
                "ShowSynapseMySettings", "ShowNewSynapseSubscription", "SaveNewSynapseSubscription", "ShowSynapsePermissions",
                "ShowSynapsePreference", "SaveSynapsePreference", "ShowSynapseIntegration", "AddSynapseIntegration", "CreateSynapseIntegration",
                "ShowZephyrImportTestCase", "ShowTestCaseImportFieldMapping", "ImportTestCases" }) {
            // An empty string makes the URL carry no query at all.
            q.put(a, "");
        }
        q.put("ShowTestCaseImportProjectSelection", "importProject=SYN");
        q.put("CsvShowTestCaseImport", "importProject=SYN");
        q.put("ShowEditSynapseSubscription", "subscriptionId=1");
        q.put("SaveSynapseSubscription", "subscriptionId=1");
        q.put("DeleteSynapseSubscription", "deleteSubscriptionId=999");
        for (String a : new String[] { "ShowCoverageDetail", "ShowExecutionCoverageDetail", "ShowTestCaseCoverageDetail", "ShowTestPlanCoverageDetail" }) {
            q.put(a, "reqId={req}&tpId={tp}");
        }
        q.put("ShowRequirementDefects", "currentReqKey=SYN-4");
        q.put("ShowRequirementTree", "currentReqKey=SYN-4");
        q.put("EditSynapseIntegration", "appId=999");
        q.put("DeleteSynapseIntegration", "appId=999");
        q.put("DeleteSynapseIntegrationConfirm", "appId=999");
        q.put("UpdateSynapseIntegration", "appId=999");
        q.put("ShowRequirementClone", "currentIssueKey=SYN-4");
        q.put("ShowTestCaseClone", "currentIssueKey=SYN-1");
        q.put("ShowTestPlanClone", "currentIssueKey={tpKey}");
        q.put("CloneSynapseIssue", "currentIssueKey=SYN-1&cloneEntity=TEST_CASE&newSummary=Sweep+clone");
        for (String a : new String[] { "AddTestCycle", "CreateTestCycle" }) {
            q.put(a, "tpId={tp}");
        }
        for (String a : new String[] { "EditTestCycle", "UpdateTestCycle", "DeleteTestCycle", "CloneTestCycle", "ShowTestCycleRunDetail",
                "AssignTestRun", "ShowAdjustTestCase", "ShowAdjustTestCaseTestSuite", "ReloadTestRuns" }) {
            q.put(a, "tpId={tp}&cycleId={cycle}");
        }
        q.put("ProgressTestCycle", "tpId={tp}&cycleId={cycle}&cycleAction=Resume");
        // The cycle deleted here is the unstarted third one.
        q.put("DeleteTestCycleConfirm", "tpId={tp}&cycleId={cycle3}");
        q.put("AssignTestRunComplete", "tpId={tp}&cycleId={cycle2}&selectedRuns={run2}&runTester=tester");
        q.put("DeleteTestRun", "tpId={tp}&cycleId={cycle2}&selectedRuns={run2}");
        q.put("ModifyTestCycle", "tpId={tp}&cycleId={cycle2}&selectedMemberIds=");
        q.put("ModifyTestCycleThruSuites", "tpId={tp}&cycleId={cycle2}&selectedTestSuiteIds={suite}");
        // without formPost: the migration itself needs the other tool's table (the step migration test builds it)
        q.put("ZephyrImportTestCase", "");
        q.put("CloneTestCycleComplete", "tpId={tp}&cycleId={cycle}");
        q.put("ViewTestCycleDefects", "tpId={tp}&cycleId={cycle}&category=cycle");
        q.put("ShowTestRunDetail", "runId={run}&cycleId={cycle}");
        // This action takes the run id with a "TR" prefix, e.g. TR12 for run 12.
        q.put("ShowRunDetails", "tpId={tp}&cycleId={cycle}&runID=TR{run}");
        q.put("ShowTestCaseTestParams", "testCaseId={tc}&projectKey=SYN");
        q.put("ShowTestPlanMembers", "testPlanId={tp}");
        q.put("ShowTestRunAttach", "runId={run}&cycleId={cycle}&srcType=run");
        q.put("ShowTestRunAttachments", "runId={run}&cycleId={cycle}&srcType=run");
        q.put("ShowTestStepImport", "tcId={tc}");
        q.put("ShowLinkTestSuiteInPanel", "tcIssueId={tc}&projectId={pid}");
        q.put("ShowCloneTestCasesPanel", "sourceTestSuiteId={suite}&projectId={pid}");
        q.put("ExportTestSuite", "testSuiteId={suite}&projectId={pid}");
        q.put("ShowCreateSuite", "parentSuiteId=0&project=SYN");
        q.put("CreateSuite", "parentSuiteId=0&project=SYN");
        q.put("ShowVersion", "issueId={req}&versionNo=1");
        q.put("EditVersionNotes", "issueId={req}&versionNo=1");
        q.put("GetVersion", "issueId={req}&versionNo=1");
        q.put("CompareVersion", "issueId={req}&leftVersion=1&rightVersion=1");

        List<String> failures = new ArrayList<>();
        // Reads only the aliases inside the webwork1 section, in descriptor order; an alias listed
        // twice is checked twice.
        Matcher aliases = Pattern.compile("alias=\"([A-Za-z]+)\"").matcher(descriptor());
        while (aliases.find()) {
            String alias = aliases.group(1);
            if (UPLOADS.contains(alias)) {
                continue;
            }
            String params = q.get(alias);
            // An action added to the descriptor without an entry here becomes a failure rather
            // than being skipped silently.
            if (params == null) {
                failures.add(alias + ": no parameters in the sweep");
                continue;
            }
            for (Map.Entry<String, String> e : ARGS.entrySet()) {
                params = params.replace(e.getKey(), e.getValue());
            }
            // Spaces become "+" after substitution; every other character goes into the URL as
            // written.
            check("/secure/" + alias + ".jspa" + (params.isEmpty() ? "" : "?" + params.replace(" ", "+")), failures);
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void everyIssuePageRenders() throws Exception {
        List<String> failures = new ArrayList<>();
        // as the admin and as a tester: the conditions show each other parts
        for (String user : new String[] { "", "?os_username=tester" }) {
            // Checks SYN-1 through SYN-6, then the plan created in prepare, once for each login.
            for (int i = 1; i <= 6; i++) {
                check("/browse/SYN-" + i + user, failures);
            }
            check("/browse/" + ARGS.get("{tpKey}") + user, failures);
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void projectPageRenders() throws Exception {
        List<String> failures = new ArrayList<>();
        // check returns the response so its status can be asserted; redirects are not followed for
        // paths starting with "/browse/SYN?", so a redirect here fails the 200 assert instead.
        assertEquals(200, check("/browse/SYN?projectKey=SYN", failures).statusCode());
        assertEquals(200, check("/browse/SYN?projectKey=SYN&os_username=tester", failures).statusCode());
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /**
     * Requests the path, appends any problems to failures and returns the response, even when it
     * records a failure.
     */
    private static HttpResponse<String> check(String path, List<String> failures) throws Exception {
        HttpResponse<String> r = get(path);
        String location = r.headers().firstValue("Location").orElse("").replaceFirst("^https?://[^/]+", "");
        // Checks the redirect target as well, recursively, before looking at this response's own
        // body.
        if (r.statusCode() == 302 && location.startsWith("/") && !path.startsWith("/browse/SYN?")) {
            // where the step sends the user renders too
            check(location, failures);
        }
        String body = r.body();
        // A 404 or any status of 500 or more records the status and at most the first 300
        // characters of the body, and skips the text checks.
        if (r.statusCode() >= 500 || r.statusCode() == 404) {
            failures.add(path + ": " + r.statusCode() + " " + body.substring(0, Math.min(300, body.length())));
            return r;
        }
        Document doc = Jsoup.parse(body);
        // doc.text() holds only element text, so input values and optgroup labels are appended to
        // catch keys or references hidden in attributes.
        StringBuilder shown = new StringBuilder(doc.text());
        for (Element e : doc.select("input[value], optgroup[label]")) {
            // An optgroup contributes its label; an input contributes its value.
            shown.append(' ').append(e.hasAttr("label") ? e.attr("label") : e.attr("value"));
        }
        String text = shown.toString();
        Matcher m = UNRENDERED.matcher(text);
        while (m.find()) {
            // Reports each match with up to 40 characters of context on either side, clipped at
            // the ends of the text.
            failures.add(path + ": unrendered '" + text.substring(Math.max(0, m.start() - 40), Math.min(text.length(), m.end() + 40)) + "'");
        }
        m = KEY_LIKE.matcher(text);
        while (m.find()) {
            // Reports every raw key, whether or not it exists; the suffix only tells a key that is
            // missing from the files from one that is present but was not translated.
            failures.add(path + ": raw key " + m.group() + (KEYS.contains(m.group()) ? " (known)" : " (missing)"));
        }
        return r;
    }

    /**
     * Returns the descriptor text from "<webwork1" up to just before "</webwork1>", so the alias
     * search sees only the action module.
     */
    private static String descriptor() throws Exception {
        try (InputStream in = RenderSweepJobTest.class.getResourceAsStream("/atlassian-plugin.xml")) {
            String xml = new String(in.readAllBytes());
            return xml.substring(xml.indexOf("<webwork1"), xml.indexOf("</webwork1>"));
        }
    }


    /**
     * Looks a plug-in component up by type in the host's container.
     */
    private static <T> T service(Class<T> type) {
        return host.getContainer().getComponentOfType(type);
    }
}
