/*
 * Holds a test suite's scalar fields plus its labels and members for JAXB output, and walks the
 * member tree in which suites nest inside suites. A member with no nested TestSuiteBean counts as
 * a test case leaf, and a member with one is descended into, so getMembersCount and both collect
 * methods recurse through the same tree. The getOnly filters instead test memberType, and only on
 * direct children. setValues fills just the scalars from the persisted TestSuite, so labels,
 * members and tcMembersCount must be set separately before the tree methods return anything but
 * empty results.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestSuite;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestSuiteBean implements SynapseBean<TestSuite>
{
    @XmlElement
    private Integer                 ID;

    @XmlElement
    private String                  name;

    @XmlElement
    private Long                    projectId;

    @XmlElement
    private Integer                 state;

    @XmlElement
    private List<TestSuiteLabelBean>  testSuiteLabels;
    
    @XmlElement
    private List<TestSuiteMemberBean> testSuiteMembers;

    /**
     * Only stored and read through its accessors, never computed here; getMembersCount derives its
     * own count from the tree, so the two can differ if members change after this is set.
     */
    private Integer tcMembersCount;

	public Integer getTcMembersCount() {
		return tcMembersCount;
	}

	public void setTcMembersCount(Integer tcMembersCount) {
		this.tcMembersCount = tcMembersCount;
	}

	public Integer getID() {
        return ID;
    }

    public void setID(Integer iD) {
        ID = iD;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public List<TestSuiteLabelBean> getTestSuiteLabels() {
        return testSuiteLabels;
    }

    public void setTestSuiteLabels(List<TestSuiteLabelBean> testSuiteLabels) {
        this.testSuiteLabels = testSuiteLabels;
    }

    public List<TestSuiteMemberBean> getTestSuiteMembers() {
        return testSuiteMembers;
    }

    public void setTestSuiteMembers(List<TestSuiteMemberBean> testSuiteMembers) {
        this.testSuiteMembers = testSuiteMembers;
    }

    @Override
    public String toString() {
        // Leaves out tcMembersCount; the lists print through their elements' toString, and each
        // member prints its nested suite, so the output grows with the whole tree.
        StringBuffer buff = new StringBuffer();
        buff.append("{")
            .append("ID:").append(ID).append(",")
            .append("name:").append(name).append(",")
            .append("projectId:").append(projectId).append(",")
            .append("state:").append(state).append(",")
            .append("testSuiteLabels:").append(testSuiteLabels).append(",")
            .append("testSuiteMembers:").append(testSuiteMembers)
            .append("}");
        return buff.toString();
    }
    
    /**
     * Counts leaf test cases across all nesting levels, so a nested suite adds its own leaf count,
     * not 1. For members [case, suite{case, case}, case] the total is 1 + 2 + 1 = 4; a null member
     * list, or a nested suite with no members, adds 0.
     */
    public int getMembersCount(){
        int total = 0;
        if(testSuiteMembers != null){
            for(TestSuiteMemberBean testSuiteMemberBean : testSuiteMembers){
                // A leaf is decided by the absence of a nested suite bean, not by memberType, the
                // same test collectMembers uses.
                if(testSuiteMemberBean.getTestSuiteBean() == null){
                    total++;        
                }
                else{
                    total += testSuiteMemberBean.getTestSuiteBean().getMembersCount();
                }
            }
        }
        return total;
    }

    /**
     * Get list of all descendant TestCaseMembers
     */
    public List<Long> getAllDescendantTestCaseMembers(){
        List<Long> members = new ArrayList<Long>();
        // Depth-first walk from this suite: ids come in member-list order, each nested suite's ids
        // are spliced in where that suite sits, and repeated cases are kept.
        collectMembers(this, members);
        return members;
    }
    
    private void collectMembers(TestSuiteBean tSuite, List<Long> members){
        if(tSuite.getTestSuiteMembers() != null && tSuite.getTestSuiteMembers().size() > 0){
            for(TestSuiteMemberBean testSuiteMemberBean : tSuite.getTestSuiteMembers()){
                //No TestSuiteBean necessarily implies that the testSuiteMember is a testCase
                if(testSuiteMemberBean.getTestSuiteBean() == null){
                    // Requires every member without a nested suite to carry a testCaseIssue.
                    members.add(testSuiteMemberBean.getTestCaseIssue().getId());    
                }
                else{
                    collectMembers(testSuiteMemberBean.getTestSuiteBean(), members);
                }
            }
        }
        
    }
    
    /**
     * Get list of the keys of all descendant TestCaseMembers
     */
    public List<String> getAllDescendantTestCaseMemberKeys(){
        List<String> members = new ArrayList<String>();
        // Same walk as getAllDescendantTestCaseMembers but collecting issue keys, so the two lists
        // line up position by position.
        collectMemberKeys(this, members);
        return members;
    }
    
    private void collectMemberKeys(TestSuiteBean tSuite, List<String> members){
        if(tSuite.getTestSuiteMembers() != null && tSuite.getTestSuiteMembers().size() > 0){
            for(TestSuiteMemberBean testSuiteMemberBean : tSuite.getTestSuiteMembers()){
                //No TestSuiteBean necessarily implies that the testSuiteMember is a testCase
                if(testSuiteMemberBean.getTestSuiteBean() == null){
                    members.add(testSuiteMemberBean.getTestCaseIssue().getKey());    
                }
                else{
                    collectMemberKeys(testSuiteMemberBean.getTestSuiteBean(), members);
                }
            }
        }
        
    }
    
    /**
     * Returns only the direct members whose memberType is a testCase
     */
    public List<TestSuiteMemberBean> getOnlyTestCaseChildren(){
        List<TestSuiteMemberBean> testCases = new ArrayList<TestSuiteMemberBean>();
        if(testSuiteMembers != null && testSuiteMembers.size() > 0){
            for(TestSuiteMemberBean member : testSuiteMembers){
                // Compared against the enum's value, so a member with a null memberType is never
                // included; nested suites are not entered.
                if (TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(member.getMemberType())) {
                    testCases.add(member);
                }
            }
        }
        return testCases;
    }

    /**
     * Returns only the direct members whose memberType is a testSuite
     */
    public List<TestSuiteMemberBean> getOnlyTestSuiteChildren(){
        List<TestSuiteMemberBean> testSuites = new ArrayList<TestSuiteMemberBean>();
        if(testSuiteMembers != null && testSuiteMembers.size() > 0){
            for(TestSuiteMemberBean member : testSuiteMembers){
                if (TestSuiteMemberTypeEnum.TESTSUITE.getValue().equals(member.getMemberType())) {
                    testSuites.add(member);
                }
            }
        }
        return testSuites;
    }

    @Override
    public void setValues(TestSuite testSuite) {
        // Copies only the four scalars; labels, members and tcMembersCount keep whatever they
        // held.
        this.setID(testSuite.getID());
        this.setProjectId(testSuite.getProjectId());
        this.setName(testSuite.getName());
        this.setState(testSuite.getState());
    }
}
