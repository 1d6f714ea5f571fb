/*
 * Carries the report result to AdhocRunReportHelper.getHtml, which copies most of its fields into
 * the Velocity parameters. It echoes the input criteria alongside the grouped runs and the test
 * case issues that getReportData computed.
 */
package com.zalviria.synapse.report.adhoc;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.TestRunOutputBean;

import java.util.List;
import java.util.Map;

public class AdhocRunReportOutputBean {
    private String contextPath;
    private String projectKey;
	private String executionType;
    private String startDate;
    private String endDate;
    /**
     * Null when the input JQL was blank, which also means tcIssues came from the project filter
     * rather than a search.
     */
    private String jql;
    /**
     * Keyed by test case issue key. Each list keeps the order in which runs came from the service
     * and has one entry unless the execution type is "all".
     */
    private Map<String, List<TestRunOutputBean>> tcTestRunMap;
    /**
     * With JQL, the issues found by the search. Without it, the test cases from the requested
     * project. Null when no runs were found or the report stopped early.
     */
    private List<Issue> tcIssues;
    private boolean isExcelReport ;
    private boolean isTimeTrackingEnabled ;
	private ApplicationUser contextUser;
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
	public String getExecutionType() {
		return executionType;
	}
	public void setExecutionType(String executionType) {
		this.executionType = executionType;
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
	public String getJql() {
		return jql;
	}
	public void setJql(String jql) {
		this.jql = jql;
	}
	public Map<String, List<TestRunOutputBean>> getTcTestRunMap() {
		return tcTestRunMap;
	}
	public void setTcTestRunMap(Map<String, List<TestRunOutputBean>> tcTestRunMap) {
		this.tcTestRunMap = tcTestRunMap;
	}
	public List<Issue> getTcIssues() {
		return tcIssues;
	}
	public void setTcIssues(List<Issue> tcIssues) {
		this.tcIssues = tcIssues;
	}
	public boolean isTimeTrackingEnabled() {
		return isTimeTrackingEnabled;
	}
	public void setTimeTrackingEnabled(boolean isTimeTrackingEnabled) {
		this.isTimeTrackingEnabled = isTimeTrackingEnabled;
	}
	public ApplicationUser getContextUser() {
		return contextUser;
	}
	public void setContextUser(ApplicationUser contextUser) {
		this.contextUser = contextUser;
	}
	public boolean isExcelReport() {
		return isExcelReport;
	}
	public void setExcelReport(boolean isExcelReport) {
		this.isExcelReport = isExcelReport;
	}
}
