/*
 * StrategyResult subtype holding one requirement's outcome: a test case count, covered and
 * not-covered counts, an execution coverage percent, and the test plan and test cycle the result
 * refers to. Every value is set from outside.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;

public class RequirementCompletionStrategyResult extends StrategyResult {

	private Issue requirement;
	private int testCaseCount;
	/**
	 * Stored as a float and set directly; nothing here derives it from the counts, so it can
	 * disagree with coveredCount and testCaseCount if a caller sets them inconsistently.
	 */
	private float execCoveragePercent;
	/**
	 * No check ties coveredCount plus notCoveredCount to testCaseCount.
	 */
	private int coveredCount;
	private int notCoveredCount;
	/**
	 * The plan and cycle stay null unless a strategy sets them, so readers must allow for their
	 * absence.
	 */
	private Issue testPlan;
	private TestCycleOutputBean testCycleBean;
	
	
	public int getCoveredCount() {
		return coveredCount;
	}
	public void setCoveredCount(int coveredCount) {
		this.coveredCount = coveredCount;
	}
	public int getNotCoveredCount() {
		return notCoveredCount;
	}
	public void setNotCoveredCount(int notCoveredCount) {
		this.notCoveredCount = notCoveredCount;
	}
	public Issue getRequirement() {
		return requirement;
	}
	public void setRequirement(Issue requirement) {
		this.requirement = requirement;
	}
	public int getTestCaseCount() {
		return testCaseCount;
	}
	public void setTestCaseCount(int testCaseCount) {
		this.testCaseCount = testCaseCount;
	}
	public float getExecCoveragePercent() {
		return execCoveragePercent;
	}
	public void setExecCoveragePercent(float execCoveragePercent) {
		this.execCoveragePercent = execCoveragePercent;
	}
	public Issue getTestPlan() {
		return testPlan;
	}
	public void setTestPlan(Issue testPlan) {
		this.testPlan = testPlan;
	}
	public TestCycleOutputBean getTestCycleBean() {
		return testCycleBean;
	}
	public void setTestCycleBean(TestCycleOutputBean testCycleBean) {
		this.testCycleBean = testCycleBean;
	}
}
