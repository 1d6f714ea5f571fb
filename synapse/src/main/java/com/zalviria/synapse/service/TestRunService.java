/*
 * Declares the test run operations: creating planned and ad hoc runs, finding them by cycle, test
 * case, tester, plan, bug or date range, and changing their status, bugs, comment, effort,
 * attachments and assignee. A planned run is created from a test plan member id and a cycle id,
 * and an ad hoc run from a test case id and a tester name. Status and bug changes come in a
 * per-run form and a per-step-run form, and step runs and automation run steps are reached by
 * their own Integer ids. Plan statistics, histories, forecasts, estimate and effort are read
 * through Long plan, project or test case ids. Because it extends IssuePickerService, an
 * implementation must also provide that interface's methods.
 */
package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.bean.CycleStatBean;
import com.zalviria.synapse.bean.DefectStatBean;
import com.zalviria.synapse.bean.RunStatBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunAttachmentOutputBean;
import com.zalviria.synapse.bean.TestRunHistoryOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestRunStepOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.issue.picker.IssuePickerService;
import com.zalviria.synapse.helper.AttachmentFile;

import java.sql.Timestamp;
import java.util.List;

public interface TestRunService extends IssuePickerService {

    /**
     * testCaseId is Long here, while createTestRun takes Integer ids.
     */
    public TestRunOutputBean createAdhocTestRun(Long testCaseId, String testerName)
            throws InvalidDataException;

    /**
     * Returns nothing, so callers cannot get the new run from this call.
     */
    public void createTestRun(Integer testPlanMemberId, Integer cycleId, boolean createSteps)
            throws InvalidDataException;

    /**
     * Takes the run to move and the run that serves as the reference position, both as Integer run
     * ids.
     */
    public void reorderTestRun(Integer testRunId, Integer referenceRunId) throws InvalidDataException;

    /**
     * An Integer argument is a cycle id here, while the one-argument Long overload takes a test
     * case id.
     */
    public List<TestRunOutputBean> getTestRuns(Integer cycleId) throws InvalidDataException;

    /**
     * Unlike the other overloads, this returns a single run.
     */
    public TestRunOutputBean getTestRunsOfCycle(Integer cycleId, Long testCaseId)
            throws InvalidDataException;

    /**
     * Filters a cycle's runs by the tester String, where the int overload below pages them.
     */
    public List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId, String tester)
            throws InvalidDataException;

    /**
     * pageNumber and recordsLimit are primitive ints, so every call must give both.
     */
    public List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId, int pageNumber, int recordsLimit)
            throws InvalidDataException;

    /**
     * Returns a boxed Integer, so the result type can hold null, unlike the int returned by
     * TestCycleService.getCyclesCount.
     */
    public Integer getTestRunCount(Integer cycleId) throws InvalidDataException;

    /**
     * Returns a List even though it takes one test case and one cycle.
     */
    public List<TestRunOutputBean> getLatestTestRunForTestCase(Long testCaseId, Integer cycleId)
            throws InvalidDataException;

    /**
     * Only the static type of the argument chooses between this and getTestRuns(Integer). A call
     * with 5 binds to the cycle form, and a call with 5L binds to this test case form.
     */
    public List<TestRunOutputBean> getTestRuns(Long testCaseId) throws InvalidDataException;

    /**
     * Ad hoc runs for a single test case; getAllAdhocTestRuns takes either no filter or a project
     * id and a user.
     */
    public List<TestRunOutputBean> getAdhocTestRuns(Long testCaseId) throws InvalidDataException;

    public List<TestRunOutputBean> getAllAdhocTestRuns() throws InvalidDataException;

	/**
	 * Takes both a project id and the ApplicationUser.
	 */
	public List<TestRunOutputBean> getAllAdhocTestRuns(Long projectId, ApplicationUser jiraUser) throws InvalidDataException;

	/**
	 * Range bounds are Timestamps, not Dates.
	 */
	public List<TestRunOutputBean> getAdhocTestRunsBetweenRange(Timestamp startDate, Timestamp lastDate)
			throws InvalidDataException;

    /**
     * The ByRun lookups take a test run id; the ByRunStep ones take a step run id.
     */
    public Issue getTestPlanByRun(Integer testRunId) throws InvalidDataException;

    public Issue getTestPlanByRunStep(Integer stepRunId) throws InvalidDataException;

    /**
     * Cycle lookups return TestCycleOutputBean, while the plan and test case lookups around them
     * return Jira Issues.
     */
    public TestCycleOutputBean getTestCycleByRun(Integer testRunId) throws InvalidDataException;

    public TestCycleOutputBean getTestCycleByRunStep(Integer stepRunId) throws InvalidDataException;

    public Issue getTestCaseByRun(Integer testRunId) throws InvalidDataException;

    public Issue getTestCaseByRunStep(Integer stepRunId) throws InvalidDataException;

    /**
     * Finds one run by its run id; getTestRun(Integer, Long) further down finds one by cycle and
     * test case instead.
     */
    public TestRunOutputBean getTestRun(Integer testRunId) throws InvalidDataException;

    /**
     * Takes a user name String and returns an ApplicationUser. notification is a primitive
     * boolean, so every call must say whether to notify.
     */
    public ApplicationUser assignTestRun(Integer testRunId, final String userName, boolean notification)
            throws InvalidDataException;

    public void deleteTestRun(Integer testRunId) throws InvalidDataException;

    /**
     * Each status and bug update below has a WithoutHistory twin taking the same arguments.
     */
    public void updateTestRunStatus(Integer testRunId, String status) throws InvalidDataException;

    public void updateTestRunStatusWithoutHistory(Integer testRunId, String status)
            throws InvalidDataException;

    /**
     * progressKey is the key of the active job whose value tracks the progress of this update.
     */
    public void updateTestRunStatus(final String progressKey, final List<Integer> testRunIds,
            final String status) throws InvalidDataException;

    /**
     * The bug is passed as a Long id, while the run is passed as an Integer id.
     */
    public void addTestRunBug(Integer testRunId, Long bugId, String remarks)
            throws InvalidDataException;

    public void addTestRunBugWithoutHistory(Integer testRunId, Long bugId, String remarks)
            throws InvalidDataException;

    /**
     * Deletion needs the run bug id and the issue id together.
     */
    public void deleteTestRunBug(Integer testRunId, Integer runbugId, Long issueId)
            throws InvalidDataException;

    /**
     * Step-run counterpart of addTestRunBug, taking a step run id in place of the run id.
     */
    public void addTestRunStepBug(Integer testRunStepId, Long bugId, String remarks)
            throws InvalidDataException;

    public void deleteTestRunStepBug(Integer testRunStepId, Integer runbugId, Long issueId)
            throws InvalidDataException;

    /**
     * Step-run counterpart of updateTestRunStatus, taking a step run id.
     */
    public void updateTestRunStepStatus(Integer testRunStepId, String status)
            throws InvalidDataException;

    public void updateTestRunStepStatusWithoutHistory(Integer testRunStepId, String status)
            throws InvalidDataException;

    /**
     * The list overload has no WithoutHistory twin.
     */
    public void updateTestRunStepStatus(List<Integer> testRunStepIds, String status)
            throws InvalidDataException;
    
    /**
     * Returns a String, as updateTestRunComment does, while the status updates return void.
     */
    public String updateTestRunStepResult(Integer testRunStepId, String result)
            throws InvalidDataException;

    public String updateTestRunComment(Integer testRunId, String comment) throws InvalidDataException;

	/**
	 * Effort goes in as a String and comes back as a Long.
	 */
	public Long updateTestRunEffort(Integer testRunId, String effort) throws InvalidDataException;

    /**
     * These plan-level statistics reuse RunStatBean and DefectStatBean from the per-cycle queries
     * in TestCycleService, with a Long plan id as the key.
     */
    public RunStatBean getRunStatForTestPlan(Long testPlanId) throws InvalidDataException;

    public DefectStatBean getDefectStatForTestPlan(Long testPlanId) throws InvalidDataException;

    public CycleStatBean getCycleStatForTestPlan(Long testPlanId) throws InvalidDataException;

    /**
     * days is a boxed Integer, so a null can be passed. Both history methods take a project id and
     * a day count.
     */
    public List<TestRunHistoryOutputBean> getExecutionHistory(Long projectId, Integer days)
            throws InvalidDataException;

    public List<TestRunHistoryOutputBean> getDefectHistory(Long projectId, Integer days)
            throws InvalidDataException;

    /**
     * Reverse lookups from a Long bug id, returning the runs here and the plan Issues in the next
     * method.
     */
    public List<TestRunOutputBean> getTestRunsByBug(Long bugId) throws InvalidDataException;

    public List<Issue> getTestPlansByBug(Long bugId) throws InvalidDataException;

    public List<Issue> getDefectsByTestCase(Long testCaseId) throws InvalidDataException;

    /**
     * Needs the Jira user along with the cycle id.
     */
    public List<Issue> getDefects(Integer cycleId, ApplicationUser jiraUser)
            throws InvalidDataException;

    public List<TestRunOutputBean> getTestRunsForReport(Long testPlanId) throws InvalidDataException;

    /**
     * Attachments go in as an AttachmentFile and come back as TestRunAttachmentOutputBean.
     * getTestRunAttachment and removeAttachment take only the attachment id.
     */
    public TestRunAttachmentOutputBean addTestRunAttachment(Integer testRunId,
            final AttachmentFile attachmentFile) throws InvalidDataException;

    public TestRunAttachmentOutputBean addTestRunStepAttachment(Integer testRunStepId,
            AttachmentFile attachmentFile) throws InvalidDataException;

    public TestRunAttachmentOutputBean getTestRunAttachment(Integer attachmentId)
            throws InvalidDataException;

    public void removeAttachment(Integer attachmentId) throws InvalidDataException;

    public List<TestRunAttachmentOutputBean> getTestRunAttachments(Integer testRunId)
            throws InvalidDataException;

    public List<TestRunAttachmentOutputBean> getTestRunStepAttachments(Integer stepRunId)
            throws InvalidDataException;

    /**
     * These two-argument overloads pair a Long plan id with either a Long test case id or a String
     * tester.
     */
    public List<TestRunOutputBean> getTestRuns(Long testPlanId, Long testCaseId)
            throws InvalidDataException;

    public List<TestRunOutputBean> getTestRuns(Long testPlanId, String tester)
            throws InvalidDataException;

    /**
     * Dates are Strings here, not the Timestamps that getAdhocTestRunsBetweenRange takes. A
     * literal null as the third argument will not compile, because it fits both the Long and the
     * String overload.
     */
    public List<TestRunOutputBean> getTestRuns(final String fromDate, final String toDate,
            Long testCaseId) throws InvalidDataException;

    public List<TestRunOutputBean> getTestRuns(String fromDate, final String toDate,
            String tester) throws InvalidDataException;

    /**
     * cycleId comes first here, the reverse of getLatestTestRunForTestCase.
     */
    public TestRunOutputBean getTestRun(Integer cycleId, Long testCaseId)
            throws InvalidDataException;
    
    public Long calculateForecast(Long testCaseId) throws InvalidDataException;
    
    /**
     * Returns a boxed Float, while calculateForecast returns a Long.
     */
    public Float calculateForecastPercentage(Long testCaseId) throws InvalidDataException;

	/**
	 * Takes a list of run ids, whereas assignTestRun sets notification for one run through its
	 * boolean.
	 */
	public void notifyTestRunAssignment(List<Integer> testRunIdList) throws InvalidDataException;
	
	public void triggerAutomationRunStep(Integer automationRunStepId) throws InvalidDataException;
	
	/**
	 * Keyed by application type, and declares no checked exception.
	 */
	public List<AutomationRunStepOutputBean> getExecutingAutomationRunSteps(String appType);
	
	/**
	 * Automation run steps have their own Integer ids. addAutomationRunAttachment returns void,
	 * unlike addTestRunAttachment.
	 */
	public AutomationRunStepOutputBean getAutomationRunStep(Integer runStepId) throws InvalidDataException;
	
	public void addAutomationRunAttachment(Integer automationRunStepId, AttachmentFile attachmentFile) throws InvalidDataException;
	
	/**
	 * Keyed by test case id even though it is declared on the run service.
	 */
	public void updateTestCaseChangeToRun(Long testCaseId, String change) throws InvalidDataException;

    public void reloadTestRun(Integer testRunId) throws InvalidDataException;

    /**
     * List form of reloadTestRun, taking the same Integer run ids.
     */
    public void reloadTestRuns(List<Integer> testRunIds) throws InvalidDataException;

    /**
     * Returns a boxed Integer type code, not the TestRunTypeEnum that
     * TestStepService.convertTestCaseType takes.
     */
    public Integer getTestRunType(Integer testRunId) throws InvalidDataException;

	public List<TestRunStepOutputBean> getTestRunSteps(Integer testRunId) throws InvalidDataException;

	public TestRunStepOutputBean getTestRunStep(Integer testRunStepId)  throws InvalidDataException;

	/**
	 * Takes the same run id as getTestRunSteps but returns automation run step beans as a separate
	 * list.
	 */
	public List<AutomationRunStepOutputBean> getAutomationRunSteps(Integer testRunId) throws InvalidDataException;

	/**
	 * Both return a Long for a plan id, the same type that updateTestRunEffort returns for a
	 * single run.
	 */
	public Long getEstimate(Long testPlanId) throws InvalidDataException;

	public Long getEffort(Long testPlanId) throws InvalidDataException;

}
