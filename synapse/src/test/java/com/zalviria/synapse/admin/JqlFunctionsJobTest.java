/*
 * Runs the plug-in's JQL functions through the host's JqlQueryParser and SearchService as admin,
 * and compares the keys each query finds. The one-time setup builds its data through a mix of the
 * plug-in's services and its web actions: cycles are created and started over HTTP, and runs are
 * updated through the bulk status REST call. One test reads that data back through each function.
 * Another adds its own suites, cycle and deleted test case to check edge cases. A third compares
 * the error messages that bad arguments produce. The static fields set in the setup are shared by
 * all tests, and data a test adds stays in the host afterwards.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteInputBean;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;

/** The nineteen JQL functions, each in a JQL search through the host's parser and search service. */
public class JqlFunctionsJobTest extends HostTestCase {
    /**
     * Set once in the setup; used both as the signed-in user and as the searcher.
     */
    private static ApplicationUser admin;

    /**
     * Looks up a plug-in component in the shared host's container.
     */
    private static <T> T service(Class<T> type) {
        return host.getContainer().getComponentOfType(type);
    }

    private static Long id(String key) {
        return ComponentAccessor.getIssueManager().getIssueObject(key).getId();
    }

    /**
     * Creates a cycle on plan SYN-3 through the create action and finds its id by name among the
     * plan's cycles, then starts it. With duplicate names, findFirst takes whichever cycle the
     * service lists first. If none matches, get() throws NoSuchElementException.
     */
    private static String cycle(String name) throws Exception {
        post("/secure/CreateTestCycle.jspa", Map.of("tpId", "" + id("SYN-3"), "cycleName", name));
        String cycleId = "" + service(TestCycleService.class).getCycles(id("SYN-3")).stream().filter(c -> c.getName().equals(name)).findFirst().get().getID();
        post("/secure/ProgressTestCycle.jspa", Map.of("tpId", "" + id("SYN-3"), "cycleId", cycleId, "cycleAction", "Start"));
        return cycleId;
    }

    /**
     * Key of the second plan built in the setup, whose only run passes with no bug.
     */
    private static String planWithoutBugs;

    /** A plan with two test cases, a started cycle with a failed run (bug SYN-6) and a blocked run, a completed cycle, a suite, and SYN-1 covering SYN-4, parent of SYN-5; a second plan whose runs have no bug. */
    @BeforeClass
    public static void testData() throws Exception {
        get("/secure/ShowConfiguration.jspa");
        // Fetched before the services run so that they run with admin signed in.
        admin = ComponentAccessor.getUserManager().getUserByName("admin");
        ((standin.services.HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext()).setLoggedInUser(admin);
        List<TestPlanMemberOutputBean> members = service(TestPlanMemberService.class).addMembers(id("SYN-3"), Arrays.asList("SYN-1", "SYN-2"));
        // Only the first returned member is assigned to "tester", which testPlanForTester(tester)
        // later finds through plan SYN-3.
        service(TestPlanMemberService.class).assignTestPlanMember(members.get(0).getID(), "tester");
        String active = cycle("Sprint 1");
        List<TestRunOutputBean> runs = service(TestRunService.class).getTestRuns(Integer.valueOf(active));
        // In the started cycle, SYN-1's run becomes Failed and gets bug SYN-6, and every other run
        // becomes Blocked. Each call posts the run id as the body and uses a progress key unique
        // to that run.
        for (TestRunOutputBean run : runs) {
            boolean first = run.getTestCase().getKey().equals("SYN-1");
            postJson("/rest/synapse/1.0/testCycle/bulkStatusUpdate?cycleId=" + active + "&status=" + (first ? "Failed" : "Blocked") + "&progressKey=p" + run.getID(), "" + run.getID());
            if (first) {
                service(TestRunService.class).addTestRunBug(run.getID(), id("SYN-6"), admin.getKey());
            }
        }
        // cycle() has already started Sprint 0, so completing it here leaves a finished cycle for
        // the date functions.
        String done = cycle("Sprint 0");
        post("/secure/ProgressTestCycle.jspa", Map.of("tpId", "" + id("SYN-3"), "cycleId", done, "cycleAction", "Complete"));
        TestSuiteService suites = service(TestSuiteService.class);
        // A root suite "Login" in project SYN whose only test-case member is SYN-2, which
        // issuesInTestSuite(Login) must return.
        suites.addMember(suites.addRootTestSuite(ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId(), "Login").getID(),
                id("SYN-2"), TestSuiteMemberTypeEnum.TESTCASE);
        service(TestCaseToRequirementLinkService.class).linkRequirement("SYN-1", Arrays.asList("SYN-4"), admin);
        service(RequirementService.class).addChild(id("SYN-4"), id("SYN-5"));
        // The Draft cycle of this plan gets one run of SYN-1 that is set to Passed without a bug.
        // Naming both plans in hasCycleWithBugs must therefore still yield only SYN-3.
        Issue plan = com.zalviria.synapse.TestCycleJobTest.newPlan("No bugs", false);
        List<TestPlanMemberOutputBean> clean = service(TestPlanMemberService.class).addMembers(plan.getId(), Arrays.asList("SYN-1"));
        Integer draft = service(TestCycleService.class).addCycle(plan.getId(), "Draft", null, null, null, null).getID();
        service(TestRunService.class).createTestRun(clean.get(0).getID(), draft, true);
        service(TestRunService.class).updateTestRunStatus(service(TestRunService.class).getTestRuns(draft).get(0).getID(), "Passed");
        planWithoutBugs = plan.getKey();
    }

    /**
     * Parses the JQL and searches with no paging limit. Keys are sorted as strings and joined with
     * commas, so hit order does not matter and no hits give "".
     */
    private static String search(String jql) throws Exception {
        List<Issue> found = ComponentAccessor.getComponent(SearchService.class)
                .search(admin, ComponentAccessor.getComponent(JqlQueryParser.class).parseQuery(jql), PagerFilter.getUnlimitedFilter()).getIssues();
        return found.stream().map(Issue::getKey).sorted().collect(Collectors.joining(","));
    }

    /**
     * Returns the message of whatever the parse or the search throws. When the query succeeds,
     * fail() throws AssertionError, so the final return is never reached.
     */
    private static String refused(String jql) {
        try {
            search(jql);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail(jql + " passed");
        return null;
    }

    @Test
    public void eachFunctionFindsItsIssues() throws Exception {
        assertEquals("SYN-6", search("issue in bugsInTestPlan(SYN-3)"));
        assertEquals("SYN-5", search("issue in childrenForParentRequirement(SYN-4)"));
        // SYN-5 has no children of its own, so the "all" form gives the same single key as the
        // direct form.
        assertEquals("SYN-5", search("issue in childrenForParentRequirement(SYN-4, all)"));
        assertEquals("", search("issue in childrenForParentRequirement(SYN-5)"));
        assertEquals("SYN-1", search("issue in cycleMembersWithStatus(SYN-3, \"Sprint 1\", Failed)"));
        assertEquals("SYN-2", search("issue in cycleMembersWithStatus(SYN-3, \"Sprint 1\", Blocked)"));
        assertEquals("SYN-3", search("issue in hasActiveCycle()"));
        // Every cycle here was started and finished while the tests ran, so 2000-01-01 lies before
        // all of them: the "after" forms find SYN-3 and the "before" forms find nothing.
        assertEquals("SYN-3", search("issue in hasCycleFinishedAfter(\"2000-01-01\")"));
        assertEquals("", search("issue in hasCycleFinishedBefore(\"2000-01-01\")"));
        assertEquals("SYN-3", search("issue in hasCycleStartedAfter(\"2000-01-01\")"));
        assertEquals("", search("issue in hasCycleStartedBefore(\"2000-01-01\")"));
        assertEquals("SYN-3", search("issue in hasCycleWithBlockedTestCases()"));
        assertEquals("SYN-3", search("issue in hasCycleWithBugs(SYN-3)"));
        assertEquals("SYN-3", search("issue in hasCycleWithBugs(SYN-3, " + planWithoutBugs + ")"));
        // The cycle with failed SYN-1 holds one bug, so ">= 1" matches SYN-3, while a count of 2
        // matches no cycle.
        assertEquals("SYN-3", search("issue in hasCycleWithDefectsCount(\">=\", 1)"));
        assertEquals("", search("issue in hasCycleWithDefectsCount(2)"));
        assertEquals("SYN-3", search("issue in hasCycleWithFailedTestCases()"));
        assertEquals("SYN-3", search("issue in hasCycleWithUnresolvedBugs()"));
        assertEquals("SYN-3", search("issue in hasCycleWithUntestedTestCases()"));
        assertEquals("SYN-1", search("issue in hasRequirements()"));
        assertEquals("", search("issue in hasRequirements(SYN-5)"));
        assertEquals("SYN-4", search("issue in hasTestCases(SYN-1)"));
        assertEquals("SYN-2", search("issue in issuesInTestSuite(Login)"));
        assertEquals("SYN-1,SYN-2", search("issue in testCasesOfTestPlan(SYN-3)"));
        assertEquals("SYN-3", search("issue in testPlanForTester(tester)"));
        assertEquals("", search("issue in testPlanForTester(admin)"));
        // The function results combine with plain JQL clauses. SYN-1 covers SYN-4, so only SYN-2
        // remains.
        assertEquals("SYN-2", search("project = SYN AND issue in testCasesOfTestPlan(SYN-3) AND issue not in hasRequirements()"));
    }

    /** A suite path ending in an empty sub-suite, a tester who does not exist, a failed run whose test case was deleted. */
    @Test(timeout = 60000)
    public void emptySuitesUnknownTestersAndDeletedTestCasesLeaveTheSearchWhole() throws Exception {
        ((standin.services.HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext()).setLoggedInUser(admin);
        TestSuiteService suites = service(TestSuiteService.class);
        Long project = ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId();
        Integer parent = suites.addRootTestSuite(project, "Checkout").getID();
        // Builds the chain Checkout, Payment, Cards: each new sub-suite is added to the previous
        // one as a TESTSUITE member, and parent then moves down to it. Only Payment gets SYN-1, so
        // Cards is the empty suite at the end of the path.
        for (String name : Arrays.asList("Payment", "Cards")) {
            TestSuiteInputBean sub = new TestSuiteInputBean();
            sub.setProjectId(project);
            sub.setParentSuiteId(parent);
            sub.setTestSuiteName(name);
            Integer id = suites.addSubTestSuite(sub).getID();
            suites.addMember(parent, id.longValue(), TestSuiteMemberTypeEnum.TESTSUITE);
            parent = id;
            if (name.equals("Payment")) {
                suites.addMember(id, id("SYN-1"), TestSuiteMemberTypeEnum.TESTCASE);
            }
        }
        assertEquals("SYN-1", search("issue in issuesInTestSuite(\"Checkout/Payment\")"));

        assertEquals("", search("issue in testPlanForTester(nobody)"));

        // Creates an issue of SYN-1's type through the quick-create action and pulls issueKey out
        // of the JSON with the regex. If it does not match, replaceAll returns the whole body, and
        // the issue lookup then fails.
        String created = ok(post("/secure/QuickCreateIssue.jspa", Map.of("pid", "" + project, "issuetype", issue("SYN-1").getIssueType().getId(),
                "summary", "Pay by card")));
        Issue testCase = issue(created.replaceAll(".*\"issueKey\":\"([^\"]+)\".*", "$1"));
        service(TestPlanMemberService.class).addMembers(id("SYN-3"), Arrays.asList(testCase.getKey()));
        String sprint = cycle("Sprint 2");
        for (TestRunOutputBean run : service(TestRunService.class).getTestRuns(Integer.valueOf(sprint))) {
            // Only the new test case's run in Sprint 2 is set to Failed.
            if (run.getTestCaseId().equals(testCase.getId())) {
                postJson("/rest/synapse/1.0/testCycle/bulkStatusUpdate?cycleId=" + sprint + "&status=Failed&progressKey=p" + run.getID(), "" + run.getID());
            }
        }
        ((standin.issue.HostIssueManager) ComponentAccessor.getIssueManager()).deleteIssue(admin, testCase, null, false);
        assertEquals("", search("issue in cycleMembersWithStatus(SYN-3, \"Sprint 2\", Failed)"));
    }

    @Test
    public void invalidArgumentsRefuseTheSearch() {
        // The messages are compared exactly, so any rewording in the functions breaks these
        // assertions.
        assertEquals("Function 'testCasesOfTestPlan' takes 1 argument(s), not 0.", refused("issue in testCasesOfTestPlan()"));
        assertEquals("Issue SYN-99 not found.", refused("issue in bugsInTestPlan(SYN-99)"));
        assertEquals("Invalid date: soon", refused("issue in hasCycleStartedAfter(\"soon\")"));
        assertEquals("Operator ~ is not supported.", refused("issue in hasCycleWithDefectsCount(\"~\", 1)"));
    }
}
