/*
 * Holds the criteria for one report run, filled either by AdhocRunReportHelper.buildBodyParam from
 * a stored filter or directly by a caller, and read by getReportData.
 */
package com.zalviria.synapse.report.adhoc;

import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.email.EmailBodyParam;

public class AdhocRunReportInputBean extends EmailBodyParam {

	private String contextPath;
    private String projectKey;
    /**
     * Defaults to "" rather than null, so a filter without a usable JQL segment is treated the
     * same as blank JQL and no search is made.
     */
    private String jqlText = ""; 
    /**
     * Both dates are "yyyy-MM-dd" strings; a blank start date selects all ad hoc runs whatever the
     * end date is.
     */
    private String startDate;
    private String endDate;
    /**
     * "all" keeps every run of a test case; any other value keeps only the first run returned for
     * it.
     */
    private String executionType;
    private boolean isExcelReport ;
    private boolean isTimeTrackingEnabled ;
	/**
	 * Used as the user for the JQL search and set as the context user on each run.
	 */
	private ApplicationUser user;
	
	public String getJqlText() {
		return jqlText;
	}
	public void setJqlText(String jqlText) {
		this.jqlText = jqlText;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getExecutionType() {
		return executionType;
	}
	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}
	public boolean isExcelReport() {
		return isExcelReport;
	}
	public void setExcelReport(boolean isExcelReport) {
		this.isExcelReport = isExcelReport;
	}
	public boolean isTimeTrackingEnabled() {
		return isTimeTrackingEnabled;
	}
	public void setTimeTrackingEnabled(boolean isTimeTrackingEnabled) {
		this.isTimeTrackingEnabled = isTimeTrackingEnabled;
	}
	public String getContextPath() {
		return contextPath;
	}
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}
	public String getProjectKey() {
		return projectKey;
	}
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	public ApplicationUser getUser() {
		return user;
	}
	public void setUser(ApplicationUser user) {
		this.user = user;
	}

}
