package com.zalviria.synapse.manager;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.AutomationStepOuputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;

import java.util.List;

/**
 * 
 * Test Case Manager handle all the operations related to Test Cases
 * Test Case being a normal jira Issue further extends the entry to synapse tables
 * for getting all test case related information
 */

public interface TestCaseManager {
	
	/** Steps */
	TestStepOutputBean createStep(Issue issue, String action, String data, String result);
	
	/**
	 * Automation steps are created for an issue and afterwards addressed by their Integer id.
	 */
	void createAutomationStep(Issue issue, Integer appId, String triggerKey);

	TestStepOutputBean updateStep(Integer stepId, String action, String data, String result);
	
	void updateAutomationStep(Integer automationStepId, Integer appId, String triggerKey);

	void deleteStep(Integer stepId);
	
	void deleteAutomationStep(Integer automationStepId);

	void reorderStep(Integer stepId, Integer referenceStepId);
	
	void reorderAutomationStep(Integer stepId, Integer referenceStepId);

	/**
	 * An int argument boxes to the Integer overload, and a long goes to this Long one. For
	 * example, getTestCaseDetails(5) calls the Integer version.
	 */
	TestCaseDetailsOutputBean getTestCaseDetails(Long issueId);

	TestCaseDetailsOutputBean getTestCaseDetails(Integer runId);

	TestStepOutputBean getStep(Integer stepId);
	
	AutomationStepOuputBean getAutomationStep(Integer stepId);

	/**
	 * The source issue comes first, then the clone that receives the steps.
	 */
	void cloneSteps(Issue originalTestCase, final Issue clonedTestCase);

	/** Requirements */
	List<Long> getRequirementIds(Issue issue);

	boolean linkRequirement(Issue testCase, Issue requirement);

	void delinkRequirement(Issue testCase, Issue requirement);
	
	/** Coverage Report */
	List<Long> getAllLinkedRequirements();
	
	List<Long> getAllLinkedTestCases();
	
	List<Long> getTestCasesInRequirement(final List<Long> requirementsList);
	
	List<Long> getRequirementsInTestCase(final List<Long> testCaseIds);

	/** Traceability Report */
	void updateTestCaseType(Long testCaseId, Integer type);
	
	Long getForecast(Long testPlanId);

	/** Test Case History */
	void updateLatestAndPreviousRunStatus(String latestRunStatus, String previousRunStatus, Long testCaseId);
	
	void updateAutomationTestIdentifier(String automationTestIdentifier, Long testCaseId);
	
	/**
	 * Returns a boolean result, unlike the void update methods above.
	 */
	boolean updateTestCaseEstimate(Long issueId,Long estimatedTime);
	
	boolean updateTestCaseForecast(Long issueId, Long forecastValue);

}
