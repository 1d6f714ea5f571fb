package com.zalviria.synapse.automation.bean;

/**
 * Result of one automated test: a blank failure means it passed.
 */
public class AutomationRunResultBean {

	private String failure;
	private String failureType;

	public String getFailure() {
		return failure;
	}

	public void setFailure(String failure) {
		this.failure = failure;
	}

	public String getFailureType() {
		return failureType;
	}

	public void setFailureType(String failureType) {
		this.failureType = failureType;
	}
}
