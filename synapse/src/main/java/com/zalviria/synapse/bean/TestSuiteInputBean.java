/*
 * Flat carrier of request values about a suite, its label, one member and a parent suite, with
 * nothing beyond getters and setters. No field is checked or defaulted, so each value stays null
 * until set, and which ones are filled depends on the caller. Id widths are mixed: suite, label
 * and parent suite ids are Integer, while member and issue ids are Long.
 */
package com.zalviria.synapse.bean;

public class TestSuiteInputBean
{
    private Integer testSuiteId;

    private Long    memberId;

    private String  testSuiteName;

    private Long    projectId;

    /**
     * Held as text, whereas TestSuiteBean keeps state as an Integer.
     */
    private String  testSuiteState;

    private String  labelName;

    private Integer labelId;

    /**
     * Text here, while TestSuiteMemberBean holds its member type as an Integer.
     */
    private String  memberType;

    private Long    testCaseIssueId;

    /**
     * Carried alongside testCaseIssueId; neither is derived from the other here.
     */
    private String  testCaseIssueKey;
    
    private Integer parentSuiteId;
    
    public Integer getTestSuiteId() {
        return testSuiteId;
    }

    public void setTestSuiteId(Integer testSuiteId) {
        this.testSuiteId = testSuiteId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getTestSuiteName() {
        return testSuiteName;
    }

    public void setTestSuiteName(String testSuiteName) {
        this.testSuiteName = testSuiteName;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getTestSuiteState() {
        return testSuiteState;
    }

    public void setTestSuiteState(String testSuiteState) {
        this.testSuiteState = testSuiteState;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public Integer getLabelId() {
        return labelId;
    }

    public void setLabelId(Integer labelId) {
        this.labelId = labelId;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public Long getTestCaseIssueId() {
        return testCaseIssueId;
    }

    public void setTestCaseIssueId(Long testCaseIssueId) {
        this.testCaseIssueId = testCaseIssueId;
    }

    public String getTestCaseIssueKey() {
        return testCaseIssueKey;
    }

    public void setTestCaseIssueKey(String testCaseIssueKey) {
        this.testCaseIssueKey = testCaseIssueKey;
    }

    public Integer getParentSuiteId() {
        return parentSuiteId;
    }

    public void setParentSuiteId(Integer parentSuiteId) {
        this.parentSuiteId = parentSuiteId;
    }

}
