/*
 * Holds a single test cycle id as a string, with no validation or conversion.
 */
package com.zalviria.synapse.bean;

public class RequirementCoverageConfigParams {

	private String testCycleId;

	public String getTestCycleId() {
		return testCycleId;
	}

	public void setTestCycleId(String testCycleId) {
		this.testCycleId = testCycleId;
	}
	
}
