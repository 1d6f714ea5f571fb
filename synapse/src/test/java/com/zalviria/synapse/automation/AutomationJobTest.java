/*
 * Drives the automation integration end to end against two local CI servers, JenkinsServer and
 * BambooServer, which serve a JUnit and a TestNG report. setUp gives the two test cases automation
 * identifiers and adds them to plan SYN-3. Each test configures a server through the admin form,
 * creates a cycle of that plan and links it to a CI job. It then triggers the job over REST and
 * runs AutomationCallbackJob by hand until the refresh call reports the build as done. The results
 * appear in the run statuses, the build status, or an automation step's state and attachments. The
 * tests share the servers, the plan and its members, so each one uses its own server name and
 * cycle name.
 */
package com.zalviria.synapse.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.AutomationInputBean;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.IntegrationServiceFactory;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestStepService;

import standin.ci.BambooServer;
import standin.ci.JenkinsServer;

/** CI servers configured, a cycle linked to a build, triggered, refreshed, its results collected into the runs. */
public class AutomationJobTest extends HostTestCase {
    /**
     * A JUnit report with two cases of com.example.LoginTest: validPassword passes and
     * wrongPassword has a failure.
     */
    private static final String JUNIT = "<testsuite name='LoginTest' tests='2'>"
            + "<testcase classname='com.example.LoginTest' name='validPassword'/>"
            + "<testcase classname='com.example.LoginTest' name='wrongPassword'>"
            + "<failure message='no error shown' type='java.lang.AssertionError'>trace</failure></testcase></testsuite>";
    /**
     * The same two results in TestNG form: validPassword is PASS and wrongPassword is FAIL with an
     * exception.
     */
    private static final String TESTNG = "<testng-results><suite><test><class name='com.example.LoginTest'>"
            + "<test-method status='PASS' name='validPassword'/>"
            + "<test-method status='FAIL' name='wrongPassword'><exception class='org.openqa.selenium.NoSuchElementException'>"
            + "<message>no error shown</message></exception></test-method></class></test></suite></testng-results>";

    private static JenkinsServer jenkins;
    private static BambooServer bamboo;
    /**
     * Id of issue SYN-3, the plan that every cycle here belongs to.
     */
    private static Long planId;

    @BeforeClass
    public static void setUp() throws Exception {
        // the test runs the collecting job itself
        ComponentAccessor.getComponent(PluginScheduler.class).unscheduleJob(AutomationCallbackJob.JOB_KEY);
        jenkins = new JenkinsServer("ci", "secret");
        // The job's folder holds the report at target/TEST-LoginTest.xml; the automation-step test
        // expects that file name as the attachment.
        jenkins.addJob("login tests", folder("target/TEST-LoginTest.xml", JUNIT), true, 1);
        bamboo = new BambooServer("ci", "secret");
        // This job's folder holds the TestNG report at its top level.
        bamboo.addJob("SYN-SEL", folder("testng-results.xml", TESTNG), false, 0);

        // set up as the administrator
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        IssueManager issues = ComponentAccessor.getIssueManager();
        planId = issues.getIssueObject("SYN-3").getId();
        TestStepService steps = component(TestStepService.class);
        // SYN-1 is identified by class and method, SYN-2 by the method name alone; the tests
        // expect both forms to match their results.
        steps.updateAutomationTestIdentifier("com.example.LoginTest.validPassword", issues.getIssueObject("SYN-1").getId());
        steps.updateAutomationTestIdentifier("wrongPassword", issues.getIssueObject("SYN-2").getId());
        component(TestPlanMemberService.class).addMembers(planId, Arrays.asList("SYN-1", "SYN-2"));
    }

    @AfterClass
    public static void tearDown() {
        // Shuts down both servers once all tests have finished.
        jenkins.stop();
        bamboo.stop();
    }

    @Test
    public void jenkinsJunitResultsReachTheRuns() throws Exception {
        int appId = configure("Jenkins", "CI Jenkins", jenkins.url(), "secret");
        int cycleId = cycleWithRuns("Nightly");

        HttpResponse<String> row = postJson("/rest/synapse/1.0/testCycle/addAutomationCycle",
                "{\"cycleId\":" + cycleId + ",\"appId\":" + appId + ",\"triggerKey\":\"login tests\",\"testType\":\"JUNIT\"}");
        assertEquals(row.body(), 200, row.statusCode());
        assertTrue(row.body(), row.body().contains("login tests") && row.body().contains("CI Jenkins (Jenkins)"));
        // no licence: the row offers no Execute button
        assertFalse(row.body(), row.body().contains("automation-trigger"));
        // Reads the build id from the row markup that the link call returned.
        int buildId = buildId(row.body());
        // The refresh call answers "0" before any trigger, "1" once triggered and "2" when the
        // results are in.
        assertEquals("0", get(refresh(cycleId, buildId)).body());

        // The trigger must add exactly one build on the server.
        int builds = jenkins.builds().size();
        HttpResponse<String> trigger = send("PUT", "/rest/synapse/1.0/testCycle/triggerAutomationTesting/" + cycleId + "/" + buildId);
        assertEquals(trigger.body(), 200, trigger.statusCode());
        assertEquals(builds + 1, jenkins.builds().size());
        assertEquals("1", get(refresh(cycleId, buildId)).body());

        // Sees the build queued and still running, so nothing is read yet.
        runCallbackJob(); // queued build found, still building
        assertEquals("1", get(refresh(cycleId, buildId)).body());
        runCallbackJob(); // finished: its JUnit file is read into the runs
        assertEquals("2", get(refresh(cycleId, buildId)).body());

        Map<String, String> runs = runStatuses(cycleId);
        // TreeMap order puts SYN-1 before SYN-2 in the string.
        assertEquals("{SYN-1=Passed, SYN-2=Failed}", runs.toString());
        // Reads the build's own status from the cycle's first linked build.
        assertEquals("Passed", component(TestCycleService.class).getCycle(cycleId).getBuildDetailBean().get(0).getAutomationStatus());
    }

    @Test
    public void bambooSeleniumResultsReachTheRuns() throws Exception {
        int appId = configure("Bamboo", "CI Bamboo", bamboo.url(), "secret");
        int cycleId = cycleWithRuns("Browser");
        HttpResponse<String> row = postJson("/rest/synapse/1.0/testCycle/addAutomationCycle",
                "{\"cycleId\":" + cycleId + ",\"appId\":" + appId + ",\"triggerKey\":\"SYN-SEL\",\"testType\":\"SELENIUM\"}");
        int buildId = buildId(row.body());

        assertEquals(200, send("PUT", "/rest/synapse/1.0/testCycle/triggerAutomationTesting/" + cycleId + "/" + buildId).statusCode());
        // A single job run is enough here, because the next line already finds the build done.
        runCallbackJob();

        assertEquals("2", get(refresh(cycleId, buildId)).body());
        assertEquals("{SYN-1=Passed, SYN-2=Failed}", runStatuses(cycleId).toString());
        // the build itself failed
        assertEquals("Failed", component(TestCycleService.class).getCycle(cycleId).getBuildDetailBean().get(0).getAutomationStatus());
    }

    @Test
    public void aServerThatRefusesTheCredentialsIsNotStored() throws Exception {
        // The password "guess" differs from the server's "secret", so the connection check fails
        // and the form reports it.
        HttpResponse<String> page = post("/secure/CreateSynapseIntegration.jspa", form("Jenkins", "Wrong", jenkins.url(), "guess"));
        assertEquals(200, page.statusCode());
        assertTrue(page.body(), page.body().contains("Connection failed."));
        // The credentials are right, but "Hudson" is not an accepted application type.
        page = post("/secure/CreateSynapseIntegration.jspa", form("Hudson", "Other", jenkins.url(), "secret"));
        assertTrue(page.body(), page.body().contains("Unknown application type Hudson."));
        // Neither refused application may appear among the stored ones.
        for (AutomationAppOutputBean app : component(ConfigService.class).getAutomationApps()) {
            assertFalse(app.getAppName().equals("Wrong") || app.getAppName().equals("Other"));
        }
    }

    @Test
    public void anUnknownJobFailsTheTriggerAndTheLinkCanBeRemoved() throws Exception {
        int appId = configure("Jenkins", "CI Jenkins 2", jenkins.url(), "secret");
        int cycleId = cycleWithRuns("Broken");
        int buildId = buildId(postJson("/rest/synapse/1.0/testCycle/addAutomationCycle",
                "{\"cycleId\":" + cycleId + ",\"appId\":" + appId + ",\"triggerKey\":\"no such job\",\"testType\":\"JUNIT\"}").body());

        HttpResponse<String> trigger = send("PUT", "/rest/synapse/1.0/testCycle/triggerAutomationTesting/" + cycleId + "/" + buildId);
        // Triggering a job the server lacks answers 500 with a message starting "Server not
        // reachable: ", and the state stays "0".
        assertEquals(500, trigger.statusCode());
        assertTrue(trigger.body(), trigger.body().startsWith("Server not reachable: "));
        assertEquals("0", get(refresh(cycleId, buildId)).body());

        // Once the link is removed, the cycle has no build details, and getBuildDetailBean returns
        // null rather than an empty list.
        assertEquals(200, send("DELETE", "/rest/synapse/1.0/testCycle/deleteAutomationIntegration/" + buildId).statusCode());
        assertEquals(null, component(TestCycleService.class).getCycle(cycleId).getBuildDetailBean());
    }

    @Test
    public void theCyclesOfThePlanShowTheLinkedServerWithoutItsPassword() throws Exception {
        int appId = configure("Jenkins", "CI Jenkins 4", jenkins.url(), "secret");
        int cycleId = cycleWithRuns("Release");
        postJson("/rest/synapse/1.0/testCycle/addAutomationCycle",
                "{\"cycleId\":" + cycleId + ",\"appId\":" + appId + ",\"triggerKey\":\"login tests\",\"testType\":\"JUNIT\"}");
        // Starts the cycle before the cycle list is read.
        post("/secure/ProgressTestCycle.jspa", Map.of("tpId", "" + planId, "cycleId", "" + cycleId, "cycleAction", "Start"));

        String cycles = ok(get("/rest/synapse/1.0/testCycle/getTestCycles?testPlanKey=SYN-3"));
        // The cycle list names the linked application, but the password "secret" must appear
        // nowhere in the JSON.
        assertTrue(cycles, cycles.contains("CI Jenkins 4"));
        assertFalse(cycles, cycles.contains("secret"));
    }

    /** Automation steps of a test case: the plug-in offers no screen or REST call for them, so its services drive them. */
    @Test
    public void anAutomationStepOfATestCaseIsTriggeredAndItsBuildArtifactsAttachedToTheRun() throws Exception {
        int appId = configure("Jenkins", "CI Jenkins 3", jenkins.url(), "secret");
        TestStepService steps = component(TestStepService.class);
        Long testCaseId = ComponentAccessor.getIssueManager().getIssueObject("SYN-1").getId();
        // SYN-1 becomes an automation test case only for this test; the finally block turns it
        // back to manual because the other tests share it.
        steps.convertTestCaseType(testCaseId, TestRunTypeEnum.AUTOMATION);
        try {
            AutomationInputBean step = new AutomationInputBean();
            step.setTcId(testCaseId);
            step.setAppId(appId);
            step.setTriggerKey("login tests");
            // Adds an automation step that triggers the "login tests" job on the server just
            // configured.
            steps.addAutomationStep(step);
            int cycleId = cycleWithRuns("Automated steps");
            // starting the cycle makes the runs' steps
            component(TestCycleService.class).progressCycleWorkflow(cycleId, "Start");
            TestRunService runs = component(TestRunService.class);
            // Picks SYN-1's run out of the cycle's runs; get() fails if there is none.
            TestRunOutputBean run = runs.getTestRuns(cycleId).stream().filter(r -> r.getTestCaseId().equals(testCaseId)).findFirst().get();
            // Takes the first automation step of that run.
            int runStepId = runs.getAutomationRunSteps(run.getID()).get(0).getID();

            runs.triggerAutomationRunStep(runStepId);
            // Execution state 1 follows the trigger; two job runs then take the build from queued
            // to done, as in the first test, giving state 2.
            assertEquals(Integer.valueOf(1), runs.getAutomationRunStep(runStepId).getExecutionState());
            runCallbackJob();
            runCallbackJob();

            AutomationRunStepOutputBean done = runs.getAutomationRunStep(runStepId);
            assertEquals(Integer.valueOf(2), done.getExecutionState());
            assertEquals("Passed", done.getStatus());
            // The run's attachment is the report file from the build's folder, under its own file
            // name.
            assertEquals("TEST-LoginTest.xml", runs.getTestRunAttachments(run.getID()).get(0).getFileName());
        } finally {
            steps.convertTestCaseType(testCaseId, TestRunTypeEnum.MANUAL);
        }
    }

    /** Configures a server through the administration screen, as a user does; returns its id. */
    private static int configure(String type, String name, String url, String password) throws Exception {
        HttpResponse<String> page = post("/secure/CreateSynapseIntegration.jspa", form(type, name, url, password));
        assertEquals(page.body(), 200, page.statusCode());
        // The page must confirm with "Saved", and the list screen must show the name, type and URL
        // in one row.
        assertTrue(page.body(), page.body().contains("Saved"));
        assertTrue(get("/secure/ShowSynapseIntegration.jspa").body().contains("<td>" + name + "</td><td>" + type + "</td><td>" + url + "</td>"));
        // Finds the id by name, returning the first application with that name, which is why each
        // test picks a different one.
        for (AutomationAppOutputBean app : component(ConfigService.class).getAutomationApps()) {
            if (app.getAppName().equals(name)) {
                return app.getID();
            }
        }
        throw new AssertionError("not stored: " + name);
    }

    /**
     * Builds the integration form fields; the user name is always "ci", matching the servers
     * created in setUp.
     */
    private static Map<String, String> form(String type, String name, String url, String password) {
        Map<String, String> form = new HashMap<>();
        form.put("appType", type);
        form.put("appName", name);
        form.put("baseUrl", url);
        form.put("userName", "ci");
        form.put("password", password);
        return form;
    }

    /**
     * Adds a cycle to plan SYN-3 with "Test server", "1.0.0" and two nulls as the remaining
     * arguments, and returns its id.
     */
    private static int cycleWithRuns(String name) throws Exception {
        TestCycleService cycles = component(TestCycleService.class);
        // a new cycle holds a run of each test case of the plan
        return cycles.addCycle(planId, name, "Test server", "1.0.0", null, null).getID();
    }

    /**
     * Maps each run's test case key to the run's status; the TreeMap sorts by key, so toString has
     * a fixed order.
     */
    private static Map<String, String> runStatuses(int cycleId) throws Exception {
        Map<String, String> statuses = new TreeMap<>();
        List<TestRunOutputBean> runs = component(TestRunService.class).getTestRuns(cycleId);
        for (TestRunOutputBean run : runs) {
            statuses.put(ComponentAccessor.getIssueManager().getIssueObject(run.getTestCaseId()).getKey(), run.getStatus());
        }
        return statuses;
    }

    /**
     * Returns the number from the first "automation-build-N" in the markup, e.g.
     * "automation-build-7" gives 7; the assert fails the test and shows the markup if there is
     * none.
     */
    private static int buildId(String rowHtml) {
        Matcher m = Pattern.compile("automation-build-(\\d+)").matcher(rowHtml);
        assertTrue(rowHtml, m.find());
        return Integer.parseInt(m.group(1));
    }

    /**
     * Builds the REST path that reports a linked build's state as "0", "1" or "2".
     */
    private static String refresh(int cycleId, int buildId) {
        return "/rest/synapse/1.0/testCycle/automationTestingRefresh/" + cycleId + "/" + buildId;
    }

    /**
     * Runs the callback job at once on the calling thread, passing the three services it reads
     * from its data map under these keys.
     */
    private static void runCallbackJob() {
        Map<String, Object> data = new HashMap<>();
        data.put("integrationServiceFactory", component(IntegrationServiceFactory.class));
        data.put("testRunService", component(TestRunService.class));
        data.put("testCycleService", component(TestCycleService.class));
        new AutomationCallbackJob().execute(data);
    }

    /**
     * Writes the content to the path under a new temporary folder, creating subfolders such as
     * target/, and returns the folder rather than the file.
     */
    private static File folder(String path, String content) throws Exception {
        File dir = Files.createTempDirectory("ci").toFile();
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return dir;
    }


    /**
     * Sends a bodiless request with the given method, such as PUT or DELETE, to the configured
     * base URL plus the path, and returns the body as a string.
     */
    private static HttpResponse<String> send(String method, String path) throws Exception {
        String base = ComponentAccessor.getComponent(ApplicationProperties.class).getString(APKeys.JIRA_BASEURL);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
