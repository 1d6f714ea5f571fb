package com.zalviria.synapse.manager;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestRunAttachmentOutputBean;
import com.zalviria.synapse.bean.TestRunHistoryOutputBean;
import com.zalviria.synapse.bean.TestRunInputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestRunStepOutputBean;
import com.zalviria.synapse.helper.AttachmentFile;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * Declares no checked exceptions, so implementations may throw only unchecked ones.
 */
public interface TestRunManager {
    TestRunOutputBean createTestRun(TestRunInputBean testRunInputBean, boolean stepsToBeCreated, boolean notifyUser);

    void notifyTestRunAssignment(List<Integer> testRunIds);

    Integer getTestRunCount(Integer cycleId);

    TestRunOutputBean getTestRun(Integer runId);

    /**
     * cycleId is Integer here, as in getTestRunCount and getTestRunsOfCycle, while testCaseId is
     * Long. An Integer argument does not convert to Long on its own, so the two cannot be swapped.
     */
    TestRunOutputBean getTestRun(Integer cycleId, Long testCaseId);

    /**
     * Overloaded with getTestRuns(Long, String). Passing null as the second argument is ambiguous
     * and will not compile without a cast.
     */
    List<TestRunOutputBean> getTestRuns(Long testPlanId, Long testCaseId);

    List<TestRunOutputBean> getTestRuns(Long testPlanId, String tester);

    /**
     * The same applies to the third argument of the two Timestamp overloads: a null there needs a
     * cast to Long or String.
     */
    List<TestRunOutputBean> getTestRuns(Timestamp startDate, Timestamp endDate,Long testCaseId);

    List<TestRunOutputBean> getTestRuns(Timestamp startDate, Timestamp endDate, String tester);

    List<TestRunOutputBean> getTestRuns(Long testCaseId);

    /**
     * Returns a Set, so no id appears twice, unlike the List returned by getTestRunBugIds.
     */
    Set<Long> getTestRunDefects(Long testCaseId);

    List<Integer> getTestRunIds(Long testCaseId);

    List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId);

    /**
     * Passing null as testCaseId clashes with getTestRunsOfCycle(Integer, String) and needs a
     * cast.
     */
    TestRunOutputBean getTestRunsOfCycle(Integer cycleId, Long testCaseId);

    List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId, String tester);

    /**
     * startIndex and maxResults are primitives, so unlike cycleId they can never be null.
     */
    public List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId, int startIndex, int maxResults);

    List<TestRunOutputBean> getLatestTestRunForTestCase(Long testCaseId, Integer runId);

    List<TestRunOutputBean> getNonAbortedTestRuns(Long testCaseId);

    List<TestRunOutputBean> getAdhocTestRuns(Long testCaseId);

    List<TestRunOutputBean> getAdhocTestRunsBetweenRange(Timestamp startDate, Timestamp endDate);

    List<TestRunOutputBean> getAllAdhocTestRuns();

    List<TestRunOutputBean> getAllAdhocTestRuns(Long projectId, ApplicationUser user);

    void updateTestCaseChangeToRun(Long testCaseId, String summary, Long estimate, String updateInfo);

    void assignTestRun(Integer runId, Long userId);

    void deleteTestRun(Integer runId);

    /** Reload the test details of the test run from the testcase.
	 */
	void reloadTestRun(Integer runId, TestCaseDetailsOutputBean testDetail);

	void reorderTestRun(Integer testRunId, Integer after);

    /** Executes the status change of the test run (and steps)
	 */
	boolean updateTestRunStatus(TestRunInputBean input, boolean createHistory);
	
	/**
	 * testRunId is Integer here, while getEstimate and getEffort take a Long, and what they take
	 * is a test plan id, not a run id.
	 */
	Long updateTestRunEffort(Integer testRunId, Long effort);

	public Long getEstimate(Long testPlanId);
	
	public Long getEffort(Long testPlanId);
		
	/** Add a Bug to the test run
	 */
	void addTestRunBug(Integer runId, Issue bugIssue, final String remarks, final boolean createHistory, ApplicationUser modifier);
	void deleteTestRunBug(Integer runId, Integer runIterationId, Issue bugIssue, ApplicationUser modifier);
	
	/**
	 * The final modifiers on these parameters do not bind implementations, which may leave them
	 * out.
	 */
	void addTestRunStepBug(Integer runStepId, Issue bugIssue, final String remarks, ApplicationUser modifier);
	void deleteTestRunStepBug(Integer runStepId, Issue bugIssue, ApplicationUser modifier);
	
	boolean isValidTestRun(Integer runId);
	/* Test Run Step */
	boolean isValidTestRunStep(Integer stepId);
	void updateTestRunStepStatus(Integer runStepId, String status);
	String updateTestRunStepResult(Integer runStepId, String result);
	
	/** Update the test run comment
	 */
	String updateTestRunComment(Integer runId, String comment);
	String appendTestRunComment(Integer runId, String comment);

	List<Long> getTestRunBugIds(Integer runId);
    List<Long> getTestRunBugIdsExcludingStepBugs(Integer runId);
	List<Long> getTestRunStepBugIds(Integer runStepId);

	List<TestRunHistoryOutputBean> getTestRunHistory(Integer runId);
	List<TestRunOutputBean> getTestRunsForReport(Long testPlanId);

	TestRunStepOutputBean getTestRunStep(Integer runStepId);
	TestRunAttachmentOutputBean addTestRunAttachment(Integer runId, AttachmentFile attachment);
	TestRunAttachmentOutputBean addTestRunStepAttachment(Integer runStepId, AttachmentFile attachment);
	TestRunAttachmentOutputBean getTestRunAttachment(Integer attachmentId);
	void removeAttachment(Integer attachmentId);
	List<TestRunAttachmentOutputBean> getTestRunAttachments(Integer runId);
	List<TestRunAttachmentOutputBean> getTestRunStepAttachments(Integer runStepId);

	/** Used by My Open Test Runs
	 */
	List<TestRunOutputBean> getMyOpenRuns(ApplicationUser user);

	boolean hasTestRuns(Integer cycleId);

    // API's for TestRun Step of an automated Test Run
    // Start 
    AutomationRunStepOutputBean getAutomationRunStep(Integer automationRunStepId);
    /**
     * The execution state arrives as an Integer and the status as a name. This signature does
     * not tie the two together.
     */
    void updateAutomationRunStep(Integer automationRunStepId,String callbackUrl,Integer executionState,String triggerKey,String status,
    		Long lastExecutorId,boolean isUpdateRunStatus);
    List<AutomationRunStepOutputBean> getExecutingAutomationRunSteps(String appType);
    void addAutomationRunAttachment(Integer automationRunStepId, AttachmentFile automationRunAttachment);
    boolean refreshTestRuns(Integer testCycleId);
    void addAutomationRunComment(Integer automationRunStepId, String comment);
    Integer getTestRunType(Integer testRunId);
    List<TestRunStepOutputBean> getTestRunSteps(Integer testRunId);

    List<AutomationRunStepOutputBean> getAutomationRunSteps(Integer testRunId);
    // End
    
}
