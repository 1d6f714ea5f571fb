/*
 * Presents one persisted TestSuiteMember for JSON or XML output, reading id, member id, type and
 * sequence straight from the AO on each call. The member type is resolved to
 * TestSuiteMemberTypeEnum once in the constructor and gates getTestCase, which loads the Jira
 * issue by member id only for test case members; getTestCaseIssue then copies that issue into an
 * IssueWrapperBean. The nested suite view, transitive count and test runs are not derived here and
 * stay unset until a caller sets them. Instances sort by sequence and compare equal by ID.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.zalviria.synapse.ao.TestSuiteMember;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
public class TestSuiteMemberOutputBean implements Comparable<TestSuiteMemberOutputBean>
{
    private TestSuiteMember 							testSuiteMemberAO;
    
    private TestSuiteOutputBean 					    testSuiteRepresenation;
    
    private int transitiveMemberCount;
    
    private List<TestRunOutputBean> testRuns;
    
    private TestSuiteMemberTypeEnum memberType; 
    
    public TestSuiteMemberOutputBean(TestSuiteMember testSuiteMemberAO){
        this.testSuiteMemberAO = testSuiteMemberAO;
        // Resolved once, so later changes to the AO's type do not reach getTestCase.
        this.memberType = TestSuiteMemberTypeEnum.getTestSuiteMemberTypeEnum(testSuiteMemberAO.getMemberType());
    }

    @XmlElement
    public Long getMemberId(){
        return testSuiteMemberAO.getMemberId();
    }

    @XmlElement
    public Integer getMemberType(){
        return testSuiteMemberAO.getMemberType();
    }
    
    @XmlElement
    public Integer getID() {
        return testSuiteMemberAO.getID();
    }
    
    @JsonIgnore
    public TestSuiteOutputBean getParentTestSuite(){
        // Builds a fresh wrapper over the AO's suite on every call; @JsonIgnore keeps it out of
        // Jackson output.
        return new TestSuiteOutputBean(testSuiteMemberAO.getTestSuite());
    }
    
    public Issue getTestCase(){
        Issue issue = null;
        if(TestSuiteMemberTypeEnum.TESTCASE.equals(memberType)){
            IssueManager issueManager = ComponentAccessor.getIssueManager();
            // Looked up by memberId on every call; nothing is cached.
            issue = issueManager.getIssueObject(getMemberId()); 
        }
        return issue;
    }
    
    @XmlElement
    public IssueWrapperBean getTestCaseIssue() {
        Issue issue = getTestCase();
        IssueWrapperBean issueWrapperBean = null;
        if(issue != null){
            issueWrapperBean = new IssueWrapperBean();
            issueWrapperBean.setId(issue.getId());
            issueWrapperBean.setKey(issue.getKey());
            issueWrapperBean.setSummary(issue.getSummary());
            // True whenever the issue has any resolution set, false when it has none.
            issueWrapperBean.setResolution(issue.getResolution() != null);
        }
        return issueWrapperBean;
    }

    @XmlElement
    public Integer getSequence() {
        return testSuiteMemberAO.getSequence();
    }

    @JsonIgnore
    public TestSuiteOutputBean getParentTestSuiteBean() {
        return new TestSuiteOutputBean(testSuiteMemberAO.getTestSuite());
    }

	public TestSuiteOutputBean getTestSuiteRepresenation() {
		return testSuiteRepresenation;
	}

	public void setTestSuiteRepresenation(
			TestSuiteOutputBean testSuiteRepresenation) {
		this.testSuiteRepresenation = testSuiteRepresenation;
	}

    @Override
    public boolean equals(Object paramTestSuiteMemberOutputBean){
    	if(paramTestSuiteMemberOutputBean instanceof TestSuiteMemberOutputBean){
    		TestSuiteMemberOutputBean testSuiteMemberBean = (TestSuiteMemberOutputBean)paramTestSuiteMemberOutputBean;
    		if(this.getID().intValue() == testSuiteMemberBean.getID().intValue()){
    			return true;
    		}
    	}
    	return false;
    }
    
    @Override
    public int hashCode(){
        // IDs of 0 or below fall back to 1, which makes initial/10 zero. ID 25 gives 25/10 = 2 and
        // 37 * 2 + 25 = 99; ID 7 gives 0 and a hash of 7. It rests only on ID, so it agrees with
        // equals.
        int initial = this.getID().intValue() > 0 ? this.getID().intValue() : 1;
        int result = initial/10;
        result = 37 * result + this.getID();
        return result;
    }

	public int getTransitiveMemberCount() {
		return transitiveMemberCount;
	}

	public void setTransitiveMemberCount(int transitiveMemberCount) {
		this.transitiveMemberCount = transitiveMemberCount;
	}

	public List<TestRunOutputBean> getTestRuns() {
		return testRuns;
	}

	public void setTestRuns(List<TestRunOutputBean> testRuns) {
		this.testRuns = testRuns;
	}

    public void addTestRun(TestRunOutputBean testRun){
        // Created on first add, so getTestRuns returns null until a run is added or a list is set.
        if(this.testRuns == null){
            this.testRuns = new ArrayList<TestRunOutputBean>();
        }
        this.testRuns.add(testRun);
    }
	
	@Override
	public int compareTo(TestSuiteMemberOutputBean arg1) {
		// Sorts ascending by sequence; equal sequences compare as 0 even when the IDs differ.
		if (this.getSequence() > arg1.getSequence()) {
			return 1;
		} else if (this.getSequence() < arg1.getSequence()) {
			return -1;
		} else {
			return 0;
		}
	}		
}
