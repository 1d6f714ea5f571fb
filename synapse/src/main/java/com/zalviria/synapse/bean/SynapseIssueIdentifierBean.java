/*
 * Holds two independent flags marking whether an issue is a requirement, a test case, both or
 * neither; both default to false.
 */
package com.zalviria.synapse.bean;

public class SynapseIssueIdentifierBean {

	private boolean isRequirement;
	
	private boolean isTestCase;

	public boolean isRequirement() {
		return isRequirement;
	}

	public void setRequirement(boolean isRequirement) {
		this.isRequirement = isRequirement;
	}

	public boolean isTestCase() {
		return isTestCase;
	}

	public void setTestCase(boolean isTestCase) {
		this.isTestCase = isTestCase;
	}
	
}
