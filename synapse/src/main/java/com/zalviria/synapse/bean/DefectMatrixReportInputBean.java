/*
 * Input for the defect matrix report, extending EmailBodyParam so the same object also carries
 * whatever that base class holds for an email body. It bundles the issue filter (JQL, project key,
 * test plan key, test cycle id), the two axis choices, the ad hoc run defects setting, a context
 * path and the requesting user. All of these are plain fields with getters and setters that
 * default to null.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.email.EmailBodyParam;

public class DefectMatrixReportInputBean extends EmailBodyParam{
    private String jql;
    private String projectKey;
    private String testPlanKey;
    private Integer testCycleId;
    private String xAxis;
    private String yAxis;
    private String adhocRunDefects;
    private String contextPath;
    private ApplicationUser user;
    
	public String getJql() {
		return jql;
	}
	public void setJql(String jql) {
		this.jql = jql;
	}
	public String getTestPlanKey() {
		return testPlanKey;
	}
	public void setTestPlanKey(String testPlanKey) {
		this.testPlanKey = testPlanKey;
	}
	public Integer getTestCycleId() {
		return testCycleId;
	}
	public void setTestCycleId(Integer testCycleId) {
		this.testCycleId = testCycleId;
	}
	/**
	 * Under the JavaBeans naming rule, getXAxis and getYAxis expose properties named XAxis and
	 * YAxis, not xAxis and yAxis.
	 */
	public String getXAxis() {
		return xAxis;
	}
	public void setXAxis(String xAxis) {
		this.xAxis = xAxis;
	}
	public String getYAxis() {
		return yAxis;
	}
	public void setYAxis(String yAxis) {
		this.yAxis = yAxis;
	}
	public ApplicationUser getUser() {
		return user;
	}
	public void setUser(ApplicationUser user) {
		this.user = user;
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
	public String getAdhocRunDefects() {
		return adhocRunDefects;
	}
	public void setAdhocRunDefects(String adhocRunDefects) {
		this.adhocRunDefects = adhocRunDefects;
	}
	
}
