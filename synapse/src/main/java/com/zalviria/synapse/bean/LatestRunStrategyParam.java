/*
 * A StrategyParam subtype pairing one requirement issue, fixed at construction, with the user,
 * project and four services (requirement, test plan member, test cycle, test run) that a caller
 * sets afterward. It only carries these values and performs no calls itself.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

public class LatestRunStrategyParam extends StrategyParam {

	private ApplicationUser user;
	private Project project;
	private Issue requirement;
	private RequirementService requirementService;
	/**
	 * Unlike LPLCStrategyParam, this carries a test plan member service and no configuration,
	 * search service or issue manager.
	 */
	private TestPlanMemberService testPlanMemberService;
	private TestCycleService testCycleService;
	private TestRunService testRunService;
	
	/**
	 * The requirement is the only value given at construction and has no setter; every other field
	 * stays null until its setter runs, so callers must populate the ones the consumer uses.
	 */
	public LatestRunStrategyParam(Issue requirement){
		this.requirement = requirement;
	}
	
	public ApplicationUser getUser() {
		return user;
	}
	public void setUser(ApplicationUser user) {
		this.user = user;
	}
	public Project getProject() {
		return project;
	}
	public void setProject(Project project) {
		this.project = project;
	}
	public Issue getRequirement() {
		return requirement;
	}

	public RequirementService getRequirementService() {
		return requirementService;
	}

	public void setRequirementService(RequirementService requirementService) {
		this.requirementService = requirementService;
	}

	public TestCycleService getTestCycleService() {
		return testCycleService;
	}

	public void setTestCycleService(TestCycleService testCycleService) {
		this.testCycleService = testCycleService;
	}

	public TestRunService getTestRunService() {
		return testRunService;
	}

	public void setTestRunService(TestRunService testRunService) {
		this.testRunService = testRunService;
	}

	public TestPlanMemberService getTestPlanMemberService() {
		return testPlanMemberService;
	}

	public void setTestPlanMemberService(TestPlanMemberService testPlanMemberService) {
		this.testPlanMemberService = testPlanMemberService;
	}
}
