package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.issue.picker.IssuePickerService;
import com.zalviria.synapse.rest.pub.TestPlanRestBean;

import java.util.List;

public interface TestPlanMemberService extends IssuePickerService {

	public List<TestPlanMemberOutputBean> addMembers(Long testId, List<String> members)
			throws InvalidDataException;

	/**
	 * This overload removes by one Integer id; the String overload below takes a user and a
	 * project instead.
	 */
	public void removeMember(Integer testPlanId) throws InvalidDataException;

	public void removeMember(String userId, String projectId) 
			throws InvalidDataException;

	public ApplicationUser assignTestPlanMember(Integer testPlanMemberId, String testerKey)
			throws InvalidDataException;

	public void reorderTestPlanMember(Integer testPlanId, Integer position) throws InvalidDataException;

	public List<TestPlanMemberOutputBean> getTestPlanMembers(Long projectId) throws InvalidDataException;

	public List<Long> getTestCaseIds(Long testPlanId) throws InvalidDataException;
    /**
     * Paged form; start and limit are primitive ints, so both are always supplied.
     */
    public List<TestPlanMemberOutputBean> getTestPlanMembersComplete(final Issue testPlan, final ApplicationUser user, final int start, final int limit) throws InvalidDataException;
    public List<TestPlanMemberOutputBean> getTestPlanMembersComplete(final Issue testPlan, final ApplicationUser user) throws InvalidDataException;

	public List<TestPlanMemberOutputBean> getTestPlanMembers(Issue testPlan) throws InvalidDataException;
	
	/**
	 * Returns plan ids by project key, while the Long overload returns plan Issues by user id.
	 */
	public List<Long> getTestPlans(String projectKey) throws InvalidDataException;

	public List<TestPlanMemberOutputBean> getTestPlanMembers(Issue testPlan, int start, int limit)
			throws InvalidDataException;

	public int getTestPlanMembersCount(Issue testPlan) throws InvalidDataException;

	public List<Issue> getTestPlans(Long userId) throws InvalidDataException;

	public TestPlanMemberOutputBean getTestPlanMember(Integer testPlanMemberId) throws InvalidDataException;

	/**
	 * Looks a member up by plan and tester ids instead of by the member id.
	 */
	public TestPlanMemberOutputBean getTestPlanMember(Long testPlanId, Long testerId) throws InvalidDataException;

	public TestPlanRestBean getPlanInformation(Issue testPlanIssue, ApplicationUser user)
			throws InvalidDataException;
}
