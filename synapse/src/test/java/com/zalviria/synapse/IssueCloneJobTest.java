/*
 * Tests cloning of test cases and requirements together with their test data, end to end over
 * HTTP. Each test seeds data through the plugin services, checks that the browse page or the clone
 * dialog offers the clone, and posts the clone form. It then follows the redirect's Location
 * header to the new issue and reads the copied data back through the same services. Before each
 * test, the setup signs in as admin and loads the configuration page, so the requirement and bug
 * issue types are mapped before any clone request is made.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.service.TestSuiteService;

import standin.services.HostAuthenticationContext;

/** Clone an issue with its test data (clone panel, dialog, clone service). */
public class IssueCloneJobTest extends HostTestCase {

    @Before
    public void signIn() throws Exception {
        ((HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext()).setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        get("/secure/ShowConfiguration.jspa"); // maps the requirement and bug issue types
    }

    /**
     * Looks the component up in the host container by type on every call; nothing is cached
     * between calls.
     */
    private static <T> T service(Class<T> type) {
        return host.getContainer().getComponentOfType(type);
    }


    @Test
    public void testCaseIsClonedWithStepsSuitesAndRequirements() throws Exception {
        Issue original = issue("SYN-1");
        // Gives SYN-1 one step, a membership in a new root suite and a link to requirement SYN-4,
        // which are the three kinds of data the clone must carry over.
        TestStepInputBean step = new TestStepInputBean();
        step.setTcId(original.getId());
        step.setStep("Open the sign-in page");
        step.setExpectedResult("The form shows");
        service(TestStepService.class).addStep(step, false);
        TestSuiteOutputBean suite = service(TestSuiteService.class).addRootTestSuite(original.getProjectId(), "Regression");
        service(TestSuiteService.class).addMember(suite.getID(), original.getId(), com.zalviria.synapse.enums.TestSuiteMemberTypeEnum.TESTCASE);
        service(TestCaseToRequirementLinkService.class).linkRequirement("SYN-1", List.of("SYN-4"));

        // The browse page must link to the clone dialog for the current issue key.
        assertTrue(get("/browse/SYN-1").body().contains("ShowTestCaseClone.jspa?currentIssueKey=SYN-1"));
        String dialog = get("/secure/ShowTestCaseClone.jspa?currentIssueKey=SYN-1").body();
        // The dialog must offer the suite option and prefill the summary with SYN-1's own summary.
        assertTrue(dialog, dialog.contains("name=\"testSuites\"") && dialog.contains("value=\"Sign in with a valid password\""));

        // With prefix false, newSummary becomes the copy's whole summary. The requirements and
        // testSuites flags ask for the links and the suite membership to be copied, and the steps
        // are expected to be copied as well.
        HttpResponse<String> cloned = post("/secure/CloneSynapseIssue.jspa", Map.of("currentIssueKey", "SYN-1", "cloneEntity", "TEST_CASE",
                "prefix", "false", "newSummary", "Sign in on a phone", "requirements", "true", "testSuites", "true"));
        assertEquals(cloned.body(), 302, cloned.statusCode());
        // Keeps only the key after the last "/browse/", so a Location ending in "/browse/SYN-6"
        // gives "SYN-6"; an absent header yields an empty key.
        String key = cloned.headers().firstValue("Location").orElse("").replaceAll(".*/browse/", "");
        Issue copy = issue(key);
        assertEquals("Sign in on a phone", copy.getSummary());
        assertEquals("Open the sign-in page", service(TestStepService.class).getTestCaseDetails(copy.getId()).getTestSteps().get(0).getStep());
        assertEquals(List.of("SYN-4"), service(TestCaseToRequirementLinkService.class).getRequirements(copy).stream().map(Issue::getKey).toList());
        // The suite now holds the original and then the copy, so cloning adds the copy to the
        // suite rather than moving the test case.
        assertEquals(List.of("SYN-1", key), service(TestSuiteService.class).getTestCasesForTestSuite(suite.getID()).stream().map(Issue::getKey).toList());
    }

    @Test
    public void requirementIsClonedWithChildrenAndTestCases() throws Exception {
        RequirementService requirements = service(RequirementService.class);
        // Makes SYN-5 a child of SYN-4 and links test case SYN-2 to SYN-5, so the clone has to
        // walk from the requirement to its child and then to the test case.
        requirements.addChild(issue("SYN-4").getId(), issue("SYN-5").getId());
        service(TestCaseToRequirementLinkService.class).linkRequirement("SYN-2", List.of("SYN-5"));
        assertTrue(get("/secure/ShowRequirementClone.jspa?currentIssueKey=SYN-4").body().contains("value=\"CLONE -\""));

        // With prefix true, newSummary is put before the original summary with a space: "CLONE -"
        // and "Users sign in with a name and a password" give the summary checked below.
        HttpResponse<String> cloned = post("/secure/CloneSynapseIssue.jspa", Map.of("currentIssueKey", "SYN-4", "cloneEntity", "REQUIREMET",
                "prefix", "true", "newSummary", "CLONE -", "childRequirement", "true", "testCases", "true"));
        assertEquals(cloned.body(), 302, cloned.statusCode());
        Issue copy = issue(cloned.headers().firstValue("Location").get().replaceAll(".*/browse/", ""));
        assertEquals("CLONE - Users sign in with a name and a password", copy.getSummary());
        // The prefix reaches the copied child requirement and the copied test case too, and the
        // copied test case hangs off the copied child rather than the original.
        Issue child = requirements.getChildren(copy.getId()).get(0);
        assertEquals("CLONE - Lock an account after five failed sign-ins", child.getSummary());
        Issue testCase = requirements.getTestCases(child.getId()).get(0);
        assertEquals("CLONE - Reject a wrong password", testCase.getSummary());
    }

    @Test
    public void unknownIssueOrEntityIsRefused() throws Exception {
        // SYN-99 does not exist, yet the reply is a 200 carrying the error text rather than an
        // error status.
        HttpResponse<String> unknown = post("/secure/CloneSynapseIssue.jspa", Map.of("currentIssueKey", "SYN-99", "cloneEntity", "TEST_CASE",
                "newSummary", "x"));
        assertEquals(200, unknown.statusCode());
        assertTrue(unknown.body(), unknown.body().contains("Something went wrong."));
        // An existing issue with an unsupported entity kind is refused in the same way.
        assertTrue(post("/secure/CloneSynapseIssue.jspa", Map.of("currentIssueKey", "SYN-1", "cloneEntity", "BUG", "newSummary", "x"))
                .body().contains("Something went wrong."));
    }
}
