package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.issue.picker.IssuePickerService;
import com.zalviria.synapse.rest.pub.TestPlanRestBean;

import java.util.List;

public interface TestPlanMemberService extends IssuePickerService {

	public List<TestPlanMemberOutputBean> addMembers(Long testPlanId, List<String> testCaseKeys)
			throws InvalidDataException;

	/**
	 * This overload removes by one Integer id; the String overload below takes a test plan key
	 * and a test case key instead.
	 */
	public void removeMember(Integer memberId) throws InvalidDataException;

	public void removeMember(String testPlanKey, String testCaseKey) 
			throws InvalidDataException;

	public ApplicationUser assignTestPlanMember(Integer testPlanMemberId, String userName)
			throws InvalidDataException;

	public void reorderTestPlanMember(Integer memberId, Integer referenceMemberId) throws InvalidDataException;

	public List<TestPlanMemberOutputBean> getTestPlanMembers(Long testPlanId) throws InvalidDataException;

	public List<Long> getTestCaseIds(Long testPlanId) throws InvalidDataException;
    /**
     * Paged form; pageNumber and recordsLimit are primitive ints, so both are always supplied.
     */
    public List<TestPlanMemberOutputBean> getTestPlanMembersComplete(final Issue testPlan, final ApplicationUser user, final int pageNumber, final int recordsLimit) throws InvalidDataException;
    public List<TestPlanMemberOutputBean> getTestPlanMembersComplete(final Issue testPlan, final ApplicationUser user) throws InvalidDataException;

	public List<TestPlanMemberOutputBean> getTestPlanMembers(Issue testPlan) throws InvalidDataException;
	
	/**
	 * Returns plan ids by tester user name, while the Long overload returns plan Issues by test case id.
	 */
	public List<Long> getTestPlans(String user) throws InvalidDataException;

	public List<TestPlanMemberOutputBean> getTestPlanMembers(Issue testPlan, int pageNumber, int recordsLimit)
			throws InvalidDataException;

	public int getTestPlanMembersCount(Issue testPlan) throws InvalidDataException;

	public List<Issue> getTestPlans(Long testCaseId) throws InvalidDataException;

	public TestPlanMemberOutputBean getTestPlanMember(Integer testPlanMemberId) throws InvalidDataException;

	/**
	 * Looks a member up by plan id and member issue id instead of by the member id.
	 */
	public TestPlanMemberOutputBean getTestPlanMember(Long testPlanId, Long memberIssueId) throws InvalidDataException;

	public TestPlanRestBean getPlanInformation(Issue testPlanIssue, ApplicationUser user)
			throws InvalidDataException;
}
