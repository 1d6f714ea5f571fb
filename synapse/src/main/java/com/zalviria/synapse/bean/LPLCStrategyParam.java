/*
 * A StrategyParam subtype that bundles one requirement issue with the user, project,
 * configuration, Jira search and issue managers, and the requirement, test cycle and test run
 * services. The requirement is fixed at construction, while every other field is filled in
 * afterward through setters. One object can then be handed to a strategy as its single input.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

public class LPLCStrategyParam extends StrategyParam{

	/**
	 * All fields except requirement start out null, so a caller must set each handle the consuming
	 * code will read before passing this object on, or that read returns null.
	 */
	private ApplicationUser user;
	private Project project;
	private RequirementService requirementService;
	private Issue requirement;
	private SynapseConfig synapseConfig;
	/**
	 * Jira's own search and issue managers sit alongside the plugin's services, so the receiving
	 * code can query issues without looking them up elsewhere.
	 */
	private SearchService searchService;
	private TestCycleService testCycleService;
	private TestRunService testRunService;
	private IssueManager issueManager;
	
	/**
	 * The requirement has no setter, so each instance stays bound to the issue given here;
	 * computing for another requirement means creating a new instance.
	 */
	public LPLCStrategyParam(Issue requirement){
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
	public RequirementService getRequirementService() {
		return requirementService;
	}
	public void setRequirementService(
			RequirementService requirementService) {
		this.requirementService = requirementService;
	}
	public Issue getRequirement() {
		return requirement;
	}
	public SynapseConfig getSynapseConfig() {
		return synapseConfig;
	}
	public void setSynapseConfig(SynapseConfig synapseConfig) {
		this.synapseConfig = synapseConfig;
	}

	public SearchService getSearchService() {
		return searchService;
	}

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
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

	public IssueManager getIssueManager() {
		return issueManager;
	}

	public void setIssueManager(IssueManager issueManager) {
		this.issueManager = issueManager;
	}
	
}
