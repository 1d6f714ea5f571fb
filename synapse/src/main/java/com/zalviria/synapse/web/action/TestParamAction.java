/*
 * Loads a test case's step parameters and iterations for display. doShowTestCaseTestParams takes
 * the project key from the first projectKey request value. Only when that key resolves to a
 * project does it query the service with testCaseId and sort the step parameters by their natural
 * order. The page reads the results back through the getters.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.TestIterationOutputBean;
import com.zalviria.synapse.bean.TestStepParamOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestParamService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import webwork.action.ActionContext;

public class TestParamAction extends JiraWebActionSupport {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(TestParamAction.class);

    private final TestParamService testParamService;

    private String projectKey;

    private Long testCaseId;

    private List<TestStepParamOutputBean> testStepParams;

    private Collection<TestIterationOutputBean> testIterations;

    public TestParamAction(TestParamService testParamService) {
        this.testParamService = testParamService;
    }

    public String doShowTestCaseTestParams() {
        // WebWork keeps request parameters as String arrays; only the first value is used, and an
        // absent parameter leaves projectKey unchanged.
        String[] projectKeys = (String[]) ActionContext.getParameters().get("projectKey");
        if (projectKeys != null && projectKeys.length > 0) {
            projectKey = projectKeys[0];
        }
        Project project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(projectKey);
        // An unknown project skips both lookups, leaving both lists null, but the result is still
        // success.
        if (project != null) {
            try {
                // Sorting works on the list the service returned, in place, using the beans'
                // natural order.
                testStepParams = (List) testParamService.getTestStepParamsByTestCase(testCaseId);
                if (testStepParams != null) {
                    Collections.sort(testStepParams);
                }
                testIterations = testParamService.getTestIterations(testCaseId);
            } catch (InvalidDataException e) {
                log.debug(e.getMessage(), e);
                log.error(e.getMessage());
            }
        }
        return "success";
    }

    public String getProjectKey() {
        return projectKey;
    }

    public Long getTestCaseId() {
        return testCaseId;
    }

    public void setTestCaseId(Long testCaseId) {
        this.testCaseId = testCaseId;
    }

    public List<TestStepParamOutputBean> getTestStepParams() {
        return testStepParams;
    }

    public Collection<TestIterationOutputBean> getTestIterations() {
        return testIterations;
    }
}
