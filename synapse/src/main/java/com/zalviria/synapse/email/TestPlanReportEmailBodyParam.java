/*
 * Carries the options for one test plan report email between
 * TestPlanReportEmailBodyBuilder.buildBodyParam, which fills it from a filter query, and
 * getBodyContent, which reads it back to render the report. The user decides whose view the test
 * runs are loaded in.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.user.ApplicationUser;

public class TestPlanReportEmailBodyParam extends EmailBodyParam {
	private String projectKey;
	private String testPlanKey;
	/**
	 * A raw comma-separated list of status names; "All" selects every status.
	 */
	private String testRunStatuses;
	private String tester;
	/**
	 * Defaults to false. When true, test cases whose runs all have no tester are also included.
	 */
	private boolean includeUnassigned;
	private String source;
	/**
	 * The builder reads neither this field nor its getter.
	 */
	private String contextPath;
	private ApplicationUser user;

	public String getProjectKey() {
		return this.projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getTestPlanKey() {
		return this.testPlanKey;
	}

	public void setTestPlanKey(String testPlanKey) {
		this.testPlanKey = testPlanKey;
	}

	public String getTestRunStatuses() {
		return this.testRunStatuses;
	}

	public void setTestRunStatuses(String testRunStatuses) {
		this.testRunStatuses = testRunStatuses;
	}

	public String getTester() {
		return this.tester;
	}

	public void setTester(String tester) {
		this.tester = tester;
	}

	public boolean isIncludeUnassigned() {
		return this.includeUnassigned;
	}

	public void setIncludeUnassigned(boolean includeUnassigned) {
		this.includeUnassigned = includeUnassigned;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public ApplicationUser getUser() {
		return this.user;
	}

	public void setUser(ApplicationUser user) {
		this.user = user;
	}
}
