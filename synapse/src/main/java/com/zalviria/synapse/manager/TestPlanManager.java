/*
 * Declares the operations on test plans, their member test cases and their test cycles, including
 * cycle automation build details. It also declares lookups that lead from a run, run step or bug
 * back to plans, cycles and test cases. Plans, test cases and bugs are given as Long ids or Jira
 * Issue objects, while members, cycles, runs, run steps and build details use Integer ids.
 */
package com.zalviria.synapse.manager;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.AutomationBuildDetailInputBean;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.CycleCloneOptions;
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunHistoryOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;

import java.util.Date;
import java.util.List;

public interface TestPlanManager {
	TestPlanMemberOutputBean addTestPlanMember(Long testPlanId, Long testCaseId);

	/**
	 * Two overloads remove a member: one by its Integer member id, one by the plan and test case
	 * pair.
	 */
	void removeTestPlanMember(Integer memberId);

	void removeTestPlanMember(Long testPlanId, Long testCaseId);

	void assignTestPlanMember(Integer memberId, Long assigneeId);

	List<Long> getTestPlansByTester(Long testerId);

	List<TestPlanMemberOutputBean> getTestPlanMembers(Issue testPlanIssue);

	/**
	 * The paged overload takes a start record and a limit as ints. getTestPlanMembersCount takes
	 * the same Issue and returns an int total.
	 */
	List<TestPlanMemberOutputBean> getTestPlanMembers(Issue testPlanIssue, int startRecord, int recordsLimit);

	List<Integer> getTestPlanMemberIds(Issue testPlanIssue, int startRecord, int recordsLimit);

	int getTestPlanMembersCount(Issue testPlanIssue);

	TestPlanMemberOutputBean getTestPlanMember(Integer memberId);

	TestPlanMemberOutputBean getTestPlanMember(Long testPlanId, Long testCaseId);

	/**
	 * Both arguments are Integer member ids, not test case ids.
	 */
	void reorderTestPlanMember(Integer memberId, Integer afterId);

	void cloneTestPlanMembers(Issue testPlanIssue, List<Issue> testCases);

	/**
	 * The environment and build are plain Strings. The planned start and end are java.util.Date
	 * values, and this signature does not order them.
	 */
	TestCycleOutputBean addCycle(Long testPlanId, String name, String environment, String build, Date plannedStartDate,Date plannedEndDate);

	TestCycleOutputBean editCycle(TestCycleInputBean testCycleInputBean);

	void deleteCycleAutomationDetail(Integer buildDetailId);

	TestCycleOutputBean editCycleAutomationDetail(TestCycleInputBean testCycleInputBean);

	TestCycleOutputBean createCycleAutomationDetail(TestCycleInputBean testCycleInputBean);

	List<AutomationBuildDetailOutputBean> getRunningCycleAutomationDetail(String appType);

	TestCycleOutputBean updateAutomationDetail(AutomationBuildDetailInputBean inputBean);

	TestCycleOutputBean cloneCycle(Integer cycleId, String cloneName, CycleCloneOptions cloneOptions);

	boolean removeCycle(Integer cycleId);

	TestCycleOutputBean getCycle(Integer cycleId);

	/**
	 * Takes a test run id as a String and returns the whole bean of that run's cycle, the same
	 * result type as getCycle(Integer).
	 */
	TestCycleOutputBean getCycleId(String runId);

	/**
	 * Looks a cycle up by plan and name instead of by the Integer cycle id that getCycle takes.
	 */
	TestCycleOutputBean getCycleByName(Long testPlanId, String cycleName);

	TestCycleOutputBean getCycleByTestRun(Integer testRunId);

	TestCycleOutputBean getCycleByTestRunStep(Integer testRunStepId);

	List<TestCycleOutputBean> getCycles(Long testPlanId);

	int getCyclesCount(Long testPlanId);

	void cloneCycles(Issue sourceTestPlanIssue, Issue destTestPlanIssue);

	void updateCycleStatus(Integer cycleId, String status);

	TestCycleOutputBean createAdhocTestCycle();

	/**
	 * These four lookups turn an Integer run or run step id into a Long plan or test case id.
	 */
	Long getTestPlanByRun(Integer runId);

	Long getTestPlanByRunStep(Integer runStepId);

	Long getTestCaseByRun(Integer runId);

	Long getTestCaseByRunStep(Integer runStepId);

	List<Long> getCycleBugs(Integer cycleId);

	boolean isValidTestCycle(Integer cycleId);

	/**
	 * days is a boxed Integer, so a caller can pass null.
	 */
	List<TestRunHistoryOutputBean> getExecutionHistory(Integer days);

	List<TestRunHistoryOutputBean> getDefectHistory(Integer days);

	List<Long> getTestPlans(Long testCaseId);

	List<TestRunOutputBean> getTestRunsByBug(Long bugId);

	List<Long> getTestPlansByBug(Long bugId);

	/**
	 * Unlike getTestPlans(Long), this overload takes a String project key and returns Issue
	 * objects, not ids.
	 */
	List<Issue> getTestPlans(String projectKey);

	boolean isValidTestPlanMember(Integer memberId);

	List<Integer> getCycleIds(Long testPlanId);
	
}
