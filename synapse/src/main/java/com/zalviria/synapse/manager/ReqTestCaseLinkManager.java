/*
 * Declares lookups from a requirement id to its linked test cases and test plans with their
 * counts, plus requirement details for a test plan issue.
 */
package com.zalviria.synapse.manager;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.TestPlanRequirementsBean;

import java.util.List;
import java.util.Set;

public interface ReqTestCaseLinkManager
{
	public List<Long> getTestCases(Long requirementId);
	public List<Long> getTestCaseIds(Long requirementId);
	public int getTestCasesCount(Long requirementId);
	/**
	 * Test plans come back as a Set, while test cases come back as a List.
	 */
	public Set<Long> getTestPlans(Long requirementId);
	public Integer getTestPlanCount(Long requirementId);
	public TestPlanRequirementsBean getTestPlanRequirementDetails(Issue testPlan, int startRecord, int itemCount);
}
