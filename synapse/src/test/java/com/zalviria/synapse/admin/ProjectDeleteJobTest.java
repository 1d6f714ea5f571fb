/*
 * Checks that deleting a project through the DeleteProject action removes the plug-in's rows tied
 * to it: requirement links, plan members, suites with their members, and test steps. The first
 * test seeds one row of each kind through the services. It then shows that a malformed project id
 * deletes nothing, deletes the project, and polls the entity counts until they reach zero or about
 * five seconds pass. The second test does the same for a suite of a newly created project that has
 * no issues.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;

import org.junit.Test;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.ao.TestPlanMember;
import com.zalviria.synapse.ao.TestStep;
import com.zalviria.synapse.ao.TestSuite;
import com.zalviria.synapse.ao.TestSuiteMember;
import com.zalviria.synapse.ao.TestcaseReqLink;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.service.TestSuiteService;

/** Deleting a project cleans the plug-in's data of its issues (ProjectDeleteFilter, ProjectDeleteHandler). */
public class ProjectDeleteJobTest extends HostTestCase {

    /**
     * Looks a plug-in component up by type in the host's container.
     */
    private static <T> T service(Class<T> type) {
        return host.getContainer().getComponentOfType(type);
    }

    /**
     * Counts every row of the entity's table, not only those of one project, so the exact-count
     * asserts below depend on no other rows of these kinds existing.
     */
    private static int rows(Class<? extends net.java.ao.RawEntity<Integer>> entity) {
        return ComponentAccessor.getComponent(ActiveObjects.class).count(entity);
    }

    @Test
    public void deletedProjectLeavesNoTestData() throws Exception {
        get("/secure/ShowConfiguration.jspa"); // maps the requirement and bug issue types
        ((standin.services.HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext())
                .setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        Long projectId = ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId();
        Long testCase = ComponentAccessor.getIssueManager().getIssueObject("SYN-1").getId();
        // Links test case SYN-1 to requirement SYN-4, giving one TestcaseReqLink row.
        service(TestCaseToRequirementLinkService.class).linkRequirement("SYN-1", Arrays.asList("SYN-4"),
                ComponentAccessor.getUserManager().getUserByName("admin"));
        // SYN-3 serves as the plan here; adding SYN-1 to it gives one TestPlanMember row.
        service(TestPlanMemberService.class).addMembers(ComponentAccessor.getIssueManager().getIssueObject("SYN-3").getId(), Arrays.asList("SYN-1"));
        TestSuiteService suites = service(TestSuiteService.class);
        // Creates the root suite "Login" in the project and adds the test case to it as a TESTCASE
        // member.
        suites.addMember(suites.addRootTestSuite(projectId, "Login").getID(), testCase, TestSuiteMemberTypeEnum.TESTCASE);
        TestStepInputBean step = new TestStepInputBean();
        step.setTcId(testCase);
        step.setStep("Open the sign-in page");
        step.setExpectedResult("The page shows");
        service(TestStepService.class).addStep(step, false);
        // The counts are non-negative integers, so their product is 1 only when each one is
        // exactly 1; a product of 0 or 2 means a seeding step failed or left extra rows.
        assertEquals(1, rows(TestcaseReqLink.class) * rows(TestPlanMember.class) * rows(TestSuite.class) * rows(TestStep.class));

        // "x" followed by the id is not a number, so the action answers 404, and the suite count
        // that follows stays 1.
        assertEquals(404, get("/secure/project/DeleteProject.jspa?pid=x" + projectId).statusCode());
        assertEquals(1, rows(TestSuite.class));

        HttpResponse<String> deleted = get("/secure/project/DeleteProject.jspa?pid=" + projectId);
        // The page body is the assert message, so a failed delete shows what the action returned.
        assertEquals(deleted.body(), 200, deleted.statusCode());
        assertNull(ComponentAccessor.getProjectManager().getProjectObj(projectId));
        // Polls at most 50 times, 100 ms apart (about five seconds), and stops as soon as all four
        // counts are zero; the asserts below then name whichever table still holds rows.
        for (int i = 0; i < 50 && rows(TestSuite.class) + rows(TestStep.class) + rows(TestPlanMember.class) + rows(TestcaseReqLink.class) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, rows(TestcaseReqLink.class));
        assertEquals(0, rows(TestPlanMember.class));
        assertEquals(0, rows(TestStep.class));
        // The sum is 0 only when neither the suite nor its member row remains.
        assertEquals(0, rows(TestSuite.class) + rows(TestSuiteMember.class));
        assertTrue(service(TestCaseToRequirementLinkService.class).getAllTestCases().isEmpty());
    }

    @Test
    public void deletedProjectWithoutIssuesLeavesNoSuite() throws Exception {
        // Project NEW has no issues, so the suite is the only data tied to it.
        Long projectId = ((standin.issue.HostProjects) ComponentAccessor.getProjectManager()).createProject("NEW", "New").getId();
        service(TestSuiteService.class).addRootTestSuite(projectId, "Smoke");
        // The count is taken before the delete because rows from other tests may remain; the test
        // then expects exactly one fewer.
        int suitesBefore = rows(TestSuite.class);

        assertEquals(200, get("/secure/project/DeleteProject.jspa?pid=" + projectId).statusCode());
        // Waits, as in the first test, until the count moves away from the value taken before the
        // delete.
        for (int i = 0; i < 50 && rows(TestSuite.class) == suitesBefore; i++) {
            Thread.sleep(100);
        }
        assertEquals(suitesBefore - 1, rows(TestSuite.class));
    }
}
