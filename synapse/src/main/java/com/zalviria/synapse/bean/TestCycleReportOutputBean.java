/*
 * Holds what a test cycle report needs for rendering: the test plan issue, the cycle bean, its
 * runs, per-plan report beans and the chosen field lists. The bean only stores values and does not
 * derive one field from another, so callers must fill each field they render.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;
import java.util.List;

public class TestCycleReportOutputBean {

    private String contextPath;
    /**
     * The test plan is held as a Jira Issue, while testPlanName below is set separately.
     */
    private Issue testPlan;
    private TestCycleOutputBean testCycleOutputBean;    
    /**
     * Runs are held as a plain Collection, so the bean sets no order on them.
     */
    private Collection<TestRunOutputBean> testRuns;
    private List<TestPlanReportDisplayBean> testPlanReportBeans;

    /**
     * Field ids are held here as lists, whereas TestCycleReportInputBean holds the selection as
     * single strings.
     */
    private List<String> filteredFieldIds;
    private List<String> filteredJiraCustomFields;


    /**
     * These names are set on their own and are not read from testPlan or testCycleOutputBean, so
     * they can differ if callers set them apart.
     */
    private String testPlanName;
    private String cycleName;
    /**
     * Defaults to false, so step data is hidden unless a caller turns it on.
     */
    private boolean showStepData;



    public String getContextPath() {
        return contextPath;
    }
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }
    public String getTestPlanName() {
        return testPlanName;
    }
    public void setTestPlanName(String testPlanName) {
        this.testPlanName = testPlanName;
    }
    public String getCycleName() {
        return cycleName;
    }
    public void setCycleName(String cycleName) {
        this.cycleName = cycleName;
    }
    public Collection<TestRunOutputBean> getTestRuns() {
        return testRuns;
    }
    public void setTestRuns(Collection<TestRunOutputBean> testRuns) {
        this.testRuns = testRuns;
    }
    public List<String> getFilteredFieldIds() {
        return filteredFieldIds;
    }
    public void setFilteredFieldIds(List<String> filteredFieldIds) {
        this.filteredFieldIds = filteredFieldIds;
    }
    public List<String> getFilteredJiraCustomFields() {
        return filteredJiraCustomFields;
    }
    public void setFilteredJiraCustomFields(List<String> filteredJiraCustomFields) {
        this.filteredJiraCustomFields = filteredJiraCustomFields;
    }
    public boolean isShowStepData() {
        return showStepData;
    }
    public void setShowStepData(boolean showStepData) {
        this.showStepData = showStepData;
    }
    public Issue getTestPlan() {
        return testPlan;
    }
    public void setTestPlan(Issue testPlan) {
        this.testPlan = testPlan;
    }
    public TestCycleOutputBean getTestCycleOutputBean() {
        return testCycleOutputBean;
    }
    public void setTestCycleOutputBean(TestCycleOutputBean testCycleOutputBean) {
        this.testCycleOutputBean = testCycleOutputBean;
    }
    public List<TestPlanReportDisplayBean> getTestPlanReportBeans() {
        return testPlanReportBeans;
    }
    public void setTestPlanReportBeans(List<TestPlanReportDisplayBean> testPlanReportBeans) {
        this.testPlanReportBeans = testPlanReportBeans;
    }

}
