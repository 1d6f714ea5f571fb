/*
 * Carries the values shown for one test run in report listings: id, status, description, execution
 * date and executor, plus its test plan issue and test cycle. Two getters derive display values
 * from the stored status: getRunStatusKey maps it to a TestRunStatusEnum key, and getLozenge maps
 * it to a StatusLozenge.
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.StatusLozenge;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.enums.TestRunStatusEnum;

public class TestRunWrapperBean {
	
	private String runId;
	private String runStatus;
	private String runDesc;
	private String executedDate;
	private String executedBy;
	private String lozenge;
	private Issue testPlan;
	private TestCycleOutputBean testCycle;
	
	
	public String getRunId() {
		return runId;
	}
	public void setRunId(String runId) {
		this.runId = runId;
	}
	public String getRunStatus() {
		return runStatus;
	}
	public String getRunStatusKey() {
		// Falls back to the raw status string when TestRunStatusEnum has no match for it.
		TestRunStatusEnum status = TestRunStatusEnum.getEnum(runStatus);
		if (status != null){
			return status.getKey();
		}
		return runStatus;
	}
	public void setRunStatus(String runStatus) {
		this.runStatus = runStatus;
	}
	public String getRunDesc() {
		return runDesc;
	}
	public void setRunDesc(String runDesc) {
		this.runDesc = runDesc;
	}
	public String getExecutedDate() {
		return executedDate;
	}
	public void setExecutedDate(String executedDate) {
		this.executedDate = executedDate;
	}
	public String getExecutedBy() {
		return executedBy;
	}
	public void setExecutedBy(String executedBy) {
		this.executedBy = executedBy;
	}
	public void setLozenge(String lozenge) {
		this.lozenge = lozenge;
	}
	public Issue getTestPlan() {
		return testPlan;
	}
	public void setTestPlan(Issue testPlan) {
		this.testPlan = testPlan;
	}
	public TestCycleOutputBean getTestCycle() {
		return testCycle;
	}
	public void setTestCycle(TestCycleOutputBean testCycle) {
		this.testCycle = testCycle;
	}
	/**
	 * Computed from runStatus on every call, not read from the stored lozenge field. When
	 * getStatusLozenge finds no match, the not-tested lozenge is returned.
	 */
	public String getLozenge(){
		StatusLozenge lozenge = StatusLozenge.getStatusLozenge(runStatus);
		if (lozenge != null){
			return lozenge.getLozenge();
		}
		return StatusLozenge.RUN_STATUS_NOTTESTED.getLozenge();
	}

}
