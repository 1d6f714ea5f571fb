/*
 * Carries the inputs for a test cycle report: context path, test plan key, cycle and the field ids
 * chosen for display. Because it extends EmailBodyParam, it can be passed wherever an email body
 * parameter is accepted.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.email.EmailBodyParam;

public class TestCycleReportInputBean extends EmailBodyParam {

    private String contextPath;
    private String testPlanKey;
    /**
     * The field is spelled testCyle, and its getter and setter keep that spelling.
     */
    private String testCyle;
    /**
     * The selected Jira and custom field ids are each held as one string; this bean does not split
     * or parse them.
     */
    private String selectedJiraFieldIds;
    private String selectedCustomFieldIds;

    public String getContextPath() {
	return contextPath;
    }
    public void setContextPath(String contextPath) {
	this.contextPath = contextPath;
    }
    public String getTestPlanKey() {
	return testPlanKey;
    }
    public void setTestPlanKey(String testPlanKey) {
	this.testPlanKey = testPlanKey;
    }

    public String getTestCyle() {
	return testCyle;
    }
    public void setTestCyle(String testCyle) {
	this.testCyle = testCyle;
    }

    public String getSelectedJiraFieldIds() {
	return selectedJiraFieldIds;
    }
    public void setSelectedJiraFieldIds(String selectedJiraFieldIds) {
	this.selectedJiraFieldIds = selectedJiraFieldIds;
    }
    public String getSelectedCustomFieldIds() {
	return selectedCustomFieldIds;
    }
    public void setSelectedCustomFieldIds(String selectedCustomFieldIds) {
	this.selectedCustomFieldIds = selectedCustomFieldIds;
    }
}
