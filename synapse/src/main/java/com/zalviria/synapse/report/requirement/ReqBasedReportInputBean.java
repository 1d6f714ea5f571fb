package com.zalviria.synapse.report.requirement;

import com.atlassian.jira.project.Project;

/**
 * Filters for a requirement-based report. Which filter applies is decided in getTestRunsForReport:
 * plan with cycle, then plan alone, then the date range.
 */
public class ReqBasedReportInputBean {
	
	
	/**
	 * project instance.
	 */
	private Project project;
	
	/**
	 * jql of req selection
	 */
	private String jql;
	
	private String requirementKey;
	
	/**
	 * start date for report
	 */
	private String executionStartDate;
	
	/**
	 * end date for report
	 */
	private String executionEndDate;

	/**
	 * Test Plan Id for generate Report
	 */
	private Long tpId;
	
	/**
	 * Test Cycle Id for generate Report
	 */
	private Integer cycleId;
	

	/**
	 * @return the project
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * @param project the project to set
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * @return the jql
	 */
	public String getJql() {
		return jql;
	}

	/**
	 * @param jql the jql to set
	 */
	public void setJql(String jql) {
		this.jql = jql;
	}

	/**
	 * @return the requirementKey
	 */
	public String getRequirementKey() {
		return requirementKey;
	}

	/**
	 * @param requirementKey the requirementKey to set
	 */
	public void setRequirementKey(String requirementKey) {
		this.requirementKey = requirementKey;
	}

	/**
	 * @return the executionStartDate
	 */
	public String getExecutionStartDate() {
		return executionStartDate;
	}

	/**
	 * @param executionStartDate the executionStartDate to set
	 */
	public void setExecutionStartDate(String executionStartDate) {
		// Passed to the run service as given; used only when no plan id is set.
		this.executionStartDate = executionStartDate;
	}

	/**
	 * @return the executionEndDate
	 */
	public String getExecutionEndDate() {
		return executionEndDate;
	}

	/**
	 * @param executionEndDate the executionEndDate to set
	 */
	public void setExecutionEndDate(String executionEndDate) {
		this.executionEndDate = executionEndDate;
	}

	/**
	 * @return the tpId
	 */
	public Long getTpId() {
		return tpId;
	}

	/**
	 * @param tpId the tpId to set
	 */
	public void setTpId(Long tpId) {
		// When non-null, this overrides the date range. When null, the cycle id is ignored as
		// well.
		this.tpId = tpId;
	}

	/**
	 * @return the cycleId
	 */
	public Integer getCycleId() {
		return cycleId;
	}

	/**
	 * @param cycleId the cycleId to set
	 */
	public void setCycleId(Integer cycleId) {
		// Takes effect only together with a non-null plan id.
		this.cycleId = cycleId;
	}
	
}
