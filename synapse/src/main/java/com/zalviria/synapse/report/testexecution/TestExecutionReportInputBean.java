/*
 * Holds the filter values for a test-execution report: project, tester, execution date range, test
 * plan key and id, cycle id and current project key. The report handlers in this package read
 * project, cycle id, test plan key and the two dates when building template parameters.
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.project.Project;

public class TestExecutionReportInputBean {
    /**
     * May be null; the handlers then pass a null projectKey to the template instead of calling
     * getKey.
     */
    private Project project;
    private String tester;
    /**
     * Kept as an unparsed string; the handlers hand it to the template unchanged as fromDate, and
     * the end date as toDate.
     */
    private String executionStartDate;
    private String executionEndDate;
    private String tpKey;
    private Long tpId;
    private Integer cycleId;
    private String currentProjKey;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getTester() {
        return tester;
    }

    public void setTester(String tester) {
        this.tester = tester;
    }

    public String getExecutionStartDate() {
        return executionStartDate;
    }

    public void setExecutionStartDate(String executionStartDate) {
        this.executionStartDate = executionStartDate;
    }

    public String getExecutionEndDate() {
        return executionEndDate;
    }

    public String getTpKey() {
        return tpKey;
    }

    public void setTpKey(String tpKey) {
        this.tpKey = tpKey;
    }

    public void setExecutionEndDate(String executionEndDate) {
        this.executionEndDate = executionEndDate;
    }

	public Integer getCycleId() {
		return cycleId;
	}

	public void setCycleId(Integer cycleId) {
		this.cycleId = cycleId;
	}

	public Long getTpId() {
        return tpId;
    }

    public void setTpId(Long tpId) {
        this.tpId = tpId;
    }

	public String getCurrentProjKey() {
		return currentProjKey;
	}

	public void setCurrentProjKey(String currentProjKey) {
		this.currentProjKey = currentProjKey;
	}

}
