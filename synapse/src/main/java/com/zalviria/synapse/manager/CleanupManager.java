package com.zalviria.synapse.manager;

/**
 * Removes Synapse data keyed by a bug, requirement, test case, test plan or project id, as each
 * method's parameter name shows.
 */
public interface CleanupManager {

	void cleanTestRunBug(Long bugId);

	void cleanTestCaseReqLinkByRequirement(Long requirementId);

	void cleanRequirementLink(Long requirementId);

	void cleanTestCaseReqLinkByTestCase(Long testCaseId);

	void cleanTestStepParams(Long testCaseId);

	void cleanTestStep(Long testCaseId);

	void cleanTestPlanMembersByTestCase(Long testCaseId);

	void cleanTestRunReference(Long testCaseId);

	void cleanTestSuiteMember(Long testCaseId);

	void cleanTestPlanMembersByTestPlan(Long testPlanId);

	void cleanTestCycle(Long testPlanId);

	void cleanTestSuite(Long projectId);

	void cleanTestParams(Long projectId);

	void cleanALL();
}
