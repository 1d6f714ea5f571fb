/*
 * Plain mutable holder for six string values: plan, case and requirement ids, environment, build
 * and cycle name. It has getters and setters only, and nothing is validated or converted, so each
 * field is null until it is set.
 */
package com.zalviria.synapse.bean;

public class JQLBugBean {

	/**
	 * Ids are kept as text, so parsing them to numbers is left to whoever reads this bean.
	 */
	private String testPlanID;
	private String testCaseID;
	private String requirementID;
	private String environment;
	private String build;
	private String testCycleName;
	public String getTestPlanID() {
		return testPlanID;
	}
	public void setTestPlanID(String testPlanID) {
		this.testPlanID = testPlanID;
	}
	public String getTestCaseID() {
		return testCaseID;
	}
	public void setTestCaseID(String testCaseID) {
		this.testCaseID = testCaseID;
	}
	public String getRequirementID() {
		return requirementID;
	}
	public void setRequirementID(String requirementID) {
		this.requirementID = requirementID;
	}
	public String getEnvironment() {
		return environment;
	}
	public void setEnvironment(String environment) {
		this.environment = environment;
	}
	public String getBuild() {
		return build;
	}
	public void setBuild(String build) {
		this.build = build;
	}
	public String getTestCycleName() {
		return testCycleName;
	}
	public void setTestCycleName(String testCycleName) {
		this.testCycleName = testCycleName;
	}
}
