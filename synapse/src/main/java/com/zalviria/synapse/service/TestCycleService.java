/*
 * Declares operations on test cycles within a test plan: adding, editing, cloning and removing
 * cycles; reading them by id, name, key or plan; managing their automation build details; and
 * reporting run, defect and time-tracking figures. A cycle is addressed by an Integer cycleId,
 * while a plan is given as a Long testPlanId, an Issue or a String key, depending on the method.
 * Most methods declare InvalidDataException; getTestPlanOfBugCount, hasTestRuns and
 * getTestCycleSummaryList do not.
 */
package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.CycleCloneOptions;
import com.zalviria.synapse.bean.DefectStatBean;
import com.zalviria.synapse.bean.JQLBugBean;
import com.zalviria.synapse.bean.JQLTestCycleBean;
import com.zalviria.synapse.bean.RunStatBean;
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestCycleSummaryDisplayBean;
import com.zalviria.synapse.bean.TimeTrackBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.Date;
import java.util.List;

public interface TestCycleService {

	/**
	 * plannedStartDate comes before plannedEndDate; both are Date, so a swapped call still compiles.
	 */
	public TestCycleOutputBean addCycle(Long testPlanId, String name, String environment, String build, Date plannedStartDate, Date plannedEndDate) throws InvalidDataException;

	public TestCycleOutputBean editCycle(TestCycleInputBean input) throws InvalidDataException;
	
	public List<AutomationBuildDetailOutputBean> getRunningCycleAutomationDetail(String applicationType) throws InvalidDataException;
	
	public TestCycleOutputBean editCycleAutomationDetail(TestCycleInputBean cycle) throws InvalidDataException;
	
	public TestCycleOutputBean createCycleAutomationDetail(TestCycleInputBean cycle) throws InvalidDataException;
	
	/**
	 * Takes an Integer appBuildDetailId rather than a cycle, unlike the edit and create forms
	 * above, which take a TestCycleInputBean.
	 */
	public void deleteCycleAutomationDetail(Integer appBuildDetailId) throws InvalidDataException;

	public TestCycleOutputBean cloneCycle(Integer cycleId, String name, CycleCloneOptions options) throws InvalidDataException;

	public void removeCycle(Integer cycleId) throws InvalidDataException;

	public TestCycleOutputBean getCycle(Integer cycleId) throws InvalidDataException;
	
	/**
	 * Looks a cycle up by name within a test plan.
	 */
	public TestCycleOutputBean getCycleByName(Long testPlanId, String cycleName) throws InvalidDataException;

	public List<TestCycleOutputBean> getCycles(Long testPlanId) throws InvalidDataException;
	
	public List<TestCycleOutputBean> getActiveCycles(Long testPlanId) throws InvalidDataException;
	
	public List<TestCycleOutputBean> getCycles(TestCycleInputBean cycle) throws InvalidDataException;
	
	public 	List<String> getCyclesWithBugs(JQLTestCycleBean testCycle) throws InvalidDataException; 
	
	/**
	 * testPlanID is a String here, while most other methods in this interface take the plan id as
	 * a Long.
	 */
	public List<String> getTestCasesOfStatus(String testPlanID, String testCycleName, String status) throws InvalidDataException; 
	
	public List<String> getBugs(JQLBugBean bug)  throws InvalidDataException; 
	
	/**
	 * operator is a String and count is a primitive int, so count can never be null; no checked
	 * exception is declared.
	 */
	public List<String> getTestPlanOfBugCount(String operator, int count);
	
	/**
	 * Returns a whole TestCycleOutputBean, not an id, for the given String cycleKey.
	 */
	public TestCycleOutputBean getCycleId(String cycleKey) throws InvalidDataException;
	
	public List<TestCycleOutputBean> getCycles(final Issue testPlan) throws InvalidDataException;

	public int getCyclesCount(Long testPlanId) throws InvalidDataException;

	public List<Integer> getCycleIds(String testPlanKey) throws InvalidDataException;

	/**
	 * action is a plain String, so the compiler cannot catch an unknown action value.
	 */
	public void progressCycleWorkflow(Integer cycleId, String action) throws InvalidDataException;

	public RunStatBean getRunStat(Integer cycleId) throws InvalidDataException;

	public DefectStatBean getDefectStat(Integer cycleId) throws InvalidDataException;

	public List<Issue> getDefects(Integer cycleId) throws InvalidDataException;

	public boolean hasTestRuns(Integer cycleId);

	public TimeTrackBean getTimeTrackInfo(Integer cycleId) throws InvalidDataException;

    public List<TestCycleSummaryDisplayBean> getTestCycleSummaryList(Long testPlanId);

}
