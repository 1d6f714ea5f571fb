/*
 * Carries the inputs of a test suite report, namely project key, test plan key, cycle ids, suite
 * id, requesting user and context path, on top of whatever EmailBodyParam holds; no field is
 * checked or defaulted here.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.email.EmailBodyParam;

import java.util.List;

public class TestSuiteReportInputBean extends EmailBodyParam {
	
	private String 			projectKey;
	private String 			testPlanKey;
	/**
	 * The list the caller sets is kept as given rather than copied, and it is null until set.
	 */
	private List<Integer>	testCycleIds;
	private Integer 		testSuiteId;
	/**
	 * There is no default, so code reading it must handle null when setUser was never called.
	 */
	private ApplicationUser user;
	private String contextPath;
	
	public String getProjectKey() {
		return projectKey;
	}
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	public String getTestPlanKey() {
		return testPlanKey;
	}
	public void setTestPlanKey(String testPlanKey) {
		this.testPlanKey = testPlanKey;
	}
	public List<Integer> getTestCycleIds() {
		return testCycleIds;
	}
	public void setTestCycleIds(List<Integer> testCycleIds) {
		this.testCycleIds = testCycleIds;
	}
	public Integer getTestSuiteId() {
		return testSuiteId;
	}
	public void setTestSuiteId(Integer testSuiteId) {
		this.testSuiteId = testSuiteId;
	}
	public String getContextPath() {
		return contextPath;
	}
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}
    public ApplicationUser getUser() {
        return user;
    }
    public void setUser(ApplicationUser user) {
        this.user = user;
    }
	
	

}
