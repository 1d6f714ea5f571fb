/*
 * Adds two flags for requirements and test suites to the issue clone parameters; both are false
 * unless set.
 */
package com.zalviria.synapse.bean;

public class TestCaseCloneParamBean extends IssueCloneParamBean
{
	private boolean requirements;
	
	private boolean testSuites;

	public boolean isRequirements() {
		return requirements;
	}

	public void setRequirements(boolean requirements) {
		this.requirements = requirements;
	}

	public boolean isTestSuites() {
		return testSuites;
	}

	public void setTestSuites(boolean testSuites) {
		this.testSuites = testSuites;
	}
}
