/*
 * Bundles the inputs for code that takes a StrategyParam: the requirement issue given at
 * construction, plus the user, project, test cycle bean and the requirement, test run and issue
 * services set afterwards. The class only stores and returns these values and does no work itself,
 * so callers must set each dependency the consuming code reads before passing the object on.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestRunService;

public class SpecificTestCycleStrategyParam extends StrategyParam {
	
	private ApplicationUser user;
	
	private Project project;
	
	private Issue requirement;
	
	private TestCycleOutputBean testCycleBean;
	
	private RequirementService requirementService;

	private TestRunService testRunService;
	
	private IssueManager issueManager;
	
	/**
	 * Only the requirement is set here; every other field stays null until its setter is called.
	 */
	public SpecificTestCycleStrategyParam(Issue requirement)
	{
		this.requirement = requirement;
	}
	
	public RequirementService getRequirementService() {
		return requirementService;
	}

	public void setRequirementService(RequirementService requirementService) 
	{
		this.requirementService = requirementService;
	}

	public TestRunService getTestRunService() {
		return testRunService;
	}

	public void setTestRunService(TestRunService testRunService) 
	{
		this.testRunService = testRunService;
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

	public void setRequirement(Issue requirement) {
		this.requirement = requirement;
	}

	public TestCycleOutputBean getTestCycleBean() {
		return testCycleBean;
	}

	public void setTestCycleBean(TestCycleOutputBean testCycleBean) {
		this.testCycleBean = testCycleBean;
	}

    public IssueManager getIssueManager() {
        return issueManager;
    }

    public void setIssueManager(IssueManager issueManager) {
        this.issueManager = issueManager;
    }
	
}
