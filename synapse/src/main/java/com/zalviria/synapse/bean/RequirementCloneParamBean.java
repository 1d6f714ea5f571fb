/*
 * Extends IssueCloneParamBean with two boolean options, child requirements and test cases, plus a
 * requirement service and a test-case-to-requirement link service, all set through setters.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;

public class RequirementCloneParamBean extends IssueCloneParamBean{

	/**
	 * Both options default to false until set, and every service reference stays null until its
	 * setter runs.
	 */
	private boolean childRequirements;
	private boolean testCases;
	private RequirementService requirementService;
	/**
	 * Despite its short name, this field holds a TestCaseToRequirementLinkService, not a general
	 * test case service.
	 */
	private TestCaseToRequirementLinkService testCaseService;
	public boolean isChildRequirements() {
		return childRequirements;
	}
	public void setChildRequirements(boolean childRequirements) {
		this.childRequirements = childRequirements;
	}
	public RequirementService getRequirementService() {
		return requirementService;
	}
	public void setRequirementService(RequirementService requirementService) {
		this.requirementService = requirementService;
	}
	public boolean isTestCases() {
		return testCases;
	}
	public void setTestCases(boolean testCases) {
		this.testCases = testCases;
	}
	public TestCaseToRequirementLinkService getTestCaseService() {
		return testCaseService;
	}
	public void setTestCaseService(
			TestCaseToRequirementLinkService testCaseService) {
		this.testCaseService = testCaseService;
	}
}
