package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;

/**
 * A test case of a requirement and a test plan it belongs to.
 */
public class RequirementStatBean {

	private Issue testCase;
	private Issue testPlan;

	public Issue getTestCase() {
		return testCase;
	}

	public void setTestCase(Issue testCase) {
		this.testCase = testCase;
	}

	public Issue getTestPlan() {
		return testPlan;
	}

	public void setTestPlan(Issue testPlan) {
		this.testPlan = testPlan;
	}
}
