/*
 * Carries one suite member for JAXB output: either a test case, held as an IssueWrapperBean, or a
 * nested suite, held as a full TestSuiteBean, which is how TestSuiteBean builds its recursive
 * tree. setValues copies only the ID, member type and member id from the persisted member, so the
 * issue, nested suite and sequence must be filled by the caller. Equality and hashing both rest on
 * ID alone.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestSuiteMember;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestSuiteMemberBean implements SynapseBean<TestSuiteMember>
{
    @XmlElement
    private Integer ID;
    
    private Long 		memberId;

    @XmlElement
    private IssueWrapperBean testCaseIssue;

    @XmlElement
    private TestSuiteBean    testSuiteBean;

    @XmlElement
    private Integer              memberType;

    @XmlElement
    private Integer              sequence;

    public Integer getID() {
        return ID;
    }

    public void setID(Integer iD) {
        ID = iD;
    }

    public IssueWrapperBean getTestCaseIssue() {
        return testCaseIssue;
    }

    public void setTestCaseIssue(IssueWrapperBean testCaseIssue) {
        this.testCaseIssue = testCaseIssue;
    }

    public TestSuiteBean getTestSuiteBean() {
        return testSuiteBean;
    }

    public void setTestSuiteBean(TestSuiteBean testSuiteBean) {
        this.testSuiteBean = testSuiteBean;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
    public Integer getMemberType() {
		return memberType;
	}

	public void setMemberType(Integer memberType) {
		this.memberType = memberType;
	}

    @Override
    public String toString() {
        // Omits ID and memberId; printing testSuiteBean recurses into the nested suite's members.
        StringBuffer buff = new StringBuffer();
        buff.append("{")
            .append("testCaseIssue:").append(testCaseIssue).append(",")
            .append("testSuiteBean:").append(testSuiteBean).append(",")
            .append("sequence:").append(sequence).append(",")
            .append("memberType:").append(memberType)
            .append("}");
        return buff.toString();
    }

    public Long getMemberId() {
		return memberId;
	}

	public void setMemberId(Long memberId) {
		this.memberId = memberId;
	}

	@Override
    public void setValues(TestSuiteMember testSuiteMember) {
        this.setID(testSuiteMember.getID());
        this.setMemberType(testSuiteMember.getMemberType());
        this.setMemberId(testSuiteMember.getMemberId());
        
    }

    @Override
    public boolean equals(Object paramTestSuiteMemberBean){
    	if(paramTestSuiteMemberBean instanceof TestSuiteMemberBean){
    		TestSuiteMemberBean testSuiteMemberBean = (TestSuiteMemberBean)paramTestSuiteMemberBean;
    		// Two beans with the same ID are equal whatever their issue, nested suite or sequence.
    		if(this.ID.equals(testSuiteMemberBean.getID())){
    			return true;
    		}
    	}
    	return false;
    }
    
    @Override
    public int hashCode(){
        int result = 1;
        // ID 5 gives 37 * 1 + 5 = 42; it depends only on ID, in step with equals.
        result = 37 * result + this.ID;
        return result;
    }
}
