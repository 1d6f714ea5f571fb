/*
 * Checks that issues created through the quick-create form are linked by the plug-in's create
 * hooks, according to the extra form fields sent with them. Before each test, signIn acts as admin
 * and loads the configuration page. Each test then calls create, which posts the form and reloads
 * the new issue by the key in the JSON reply, and checks the resulting links through plug-in
 * services fetched by service. The host is started once per class, so issues created by one test
 * stay in project SYN for the tests that run after it.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.service.RequirementService;

import standin.services.HostAuthenticationContext;

/** The create-issue hooks on the host's quick create. */
public class CreateIssueHookJobTest extends HostTestCase {

    /**
     * Runs before every test, so the service calls below act for admin.
     */
    @Before
    public void signIn() throws Exception {
        ((HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext()).setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        get("/secure/ShowConfiguration.jspa"); // maps the requirement and bug issue types
    }

    /**
     * Posts to the quick-create form in project SYN with the named issue type and summary, and
     * returns the issue the server stored.
     */
    private static Issue create(String type, String summary, String... extraFields) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("pid", String.valueOf(ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId()));
        form.put("issuetype", ComponentAccessor.getConstantsManager().getIssueConstantByName("IssueType", type).getId());
        form.put("summary", summary);
        // The extra fields are read as name/value pairs: ("synRunId", "7") puts synRunId=7. An odd
        // count makes extraFields[i + 1] throw ArrayIndexOutOfBoundsException. Because they are
        // put last, a pair can override pid, issuetype or summary.
        for (int i = 0; i < extraFields.length; i += 2) {
            form.put(extraFields[i], extraFields[i + 1]);
        }
        HttpResponse<String> created = post("/secure/QuickCreateIssue.jspa", form);
        // The reply body is the assertion message, so a refused form shows the server's error.
        assertEquals(created.body(), 200, created.statusCode());
        // The reply must be JSON with an issueKey string. The issue is then read back through the
        // IssueManager, not built from the reply.
        return ComponentAccessor.getIssueManager().getIssueObject(new JSONObject(created.body()).getString("issueKey"));
    }

    /**
     * Looks a plug-in component up by its type in the running host's container.
     */
    private static <T> T service(Class<T> type) {
        return host.getContainer().getComponentOfType(type);
    }

    @Test
    public void bugFromARunIsLinkedToTheRun() throws Exception {
        // An ad-hoc run of the seed issue SYN-1, made directly through the service.
        TestRunOutputBean run = service(TestRunService.class).createAdhocTestRun(
                ComponentAccessor.getIssueManager().getIssueObject("SYN-1").getId(), "admin");
        // synRunId carries the run's id, so the hook links the new bug to that run.
        Issue bug = create("Bug", "Sign-in button does nothing", "synRunId", String.valueOf(run.getID()));
        List<Integer> runs = service(TestRunService.class).getTestRunsByBug(bug.getId()).stream().map(TestRunOutputBean::getID)
                .collect(Collectors.toList());
        // Comparing with a one-element list also proves the bug is linked to no other run.
        assertEquals(List.of(run.getID()), runs);
    }

    @Test
    public void testCaseCreatedForARequirementOrSuiteIsLinked() throws Exception {
        // synReqKey names the requirement the new test case is linked to.
        Issue testCase = create("Test Case", "Lock after five failures", "SYN_AGENT", "SYN_AGENT_009", "synReqKey", "SYN-5");
        assertEquals("SYN-5", service(TestCaseToRequirementLinkService.class).getRequirements(testCase).get(0).getKey());

        TestSuiteOutputBean suite = service(TestSuiteService.class).addRootTestSuite(testCase.getProjectId(), "Hooks");
        // parentTsId puts the new test case into the suite. Only the suite's first test case is
        // checked, and the suite is new, so it holds only this one.
        Issue inSuite = create("Test Case", "Unlock after 15 minutes", "SYN_AGENT", "SYN_AGENT_006", "parentTsId", String.valueOf(suite.getID()));
        assertEquals(inSuite.getKey(), service(TestSuiteService.class).getTestCasesForTestSuite(suite.getID()).get(0).getKey());
    }

    @Test
    public void requirementCreatedAsChildIsLinkedOnce() throws Exception {
        Issue parent = ComponentAccessor.getIssueManager().getIssueObject("SYN-4");
        // The new requirement is made a child of SYN-4.
        Issue child = create("Requirement", "Passwords have eight characters", "SYN_AGENT", "SYN_AGENT_008", "synReqKey", "SYN-4");
        List<Long> children = service(RequirementService.class).getChildren(parent.getId()).stream().map(ReqRelationOutputBean::getChild)
                .collect(Collectors.toList());
        // An exact one-element list fails if the hook adds the same child link twice.
        assertEquals(List.of(child.getId()), children);
        assertTrue(get("/browse/SYN-4").body().contains(child.getKey()));
    }

    @Test
    public void requirementCreatedAsParentTakesTheChildAndOtherTypesAreNotLinked() throws Exception {
        Issue child = ComponentAccessor.getIssueManager().getIssueObject("SYN-5");
        // The same synReqKey as the test above, but with a different SYN_AGENT value, makes the
        // new requirement the parent of SYN-5 instead of its child.
        Issue parent = create("Requirement", "Accounts are protected", "SYN_AGENT", "SYN_AGENT_007", "synReqKey", "SYN-5");
        assertEquals(parent.getId(), service(RequirementService.class).getParent(child.getId()).getParent());

        Issue task = create("Task", "Write the lock-out notice", "SYN_AGENT", "SYN_AGENT_008", "synReqKey", "SYN-5");
        // getChildren may return null when SYN-5 has no children, so both null and a list without
        // the task pass.
        assertTrue(service(RequirementService.class).getChildren(child.getId()) == null
                || service(RequirementService.class).getChildren(child.getId()).stream().noneMatch(r -> r.getChild().equals(task.getId())));
        Issue bug = create("Bug", "Lock-out notice is missing", "SYN_AGENT", "SYN_AGENT_009", "synReqKey", "SYN-5");
        // A bug sent with synReqKey gets no requirement link.
        assertTrue(service(TestCaseToRequirementLinkService.class).getRequirementIds(bug).isEmpty());

        // A form with no issue type and an empty summary is refused with 400, not with an error
        // page.
        assertEquals(400, post("/secure/QuickCreateIssue.jspa", Map.of("pid", "1", "summary", "")).statusCode());
    }
}
