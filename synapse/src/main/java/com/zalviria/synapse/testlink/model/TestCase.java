/*
 * Mutable holder for one TestLink test case: eleven text attributes plus ordered lists of steps
 * and custom fields. Callers fill it with the setters, addStep and addCustomField. reinitialize
 * lets one instance be reused for the next case.
 */
package com.zalviria.synapse.testlink.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A TestLink test case with its steps and custom fields, in file order.
 */
public class TestCase {

	/**
	 * Every attribute, ids and version included, is kept as raw text and stays null until set.
	 */
	private String name;
	private String summary;
	private String testSuite;
	private String internalId;
	private String externalId;
	private String version;
	private String preConditions;
	private String executionType;
	private String importance;
	private String estdExecDuration;
	private String status;

	/**
	 * Both lists start empty, so getSteps and getCustomFields never return null, not even after
	 * reinitialize.
	 */
	private List<Step> steps = new ArrayList<Step>();
	private List<CustomField> customFields = new ArrayList<CustomField>();

	/**
	 * Returns the list itself, so callers see later addStep calls and can change the list
	 * directly.
	 */
	public List<Step> getSteps() {
		return steps;
	}

	public void addStep(Step step) {
		steps.add(step);
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void addCustomField(CustomField customField) {
		customFields.add(customField);
	}

	/**
	 * Clears every value, steps and custom fields, so the object can hold the next test case.
	 */
	public void reinitialize() {
		// The chained assignments on these two lines set all eleven text fields to null.
		name = summary = testSuite = internalId = externalId = version = null;
		preConditions = executionType = importance = estdExecDuration = status = null;
		// Fresh lists are created rather than cleared, so a list obtained earlier from getSteps or
		// getCustomFields keeps the previous case's entries.
		steps = new ArrayList<Step>();
		customFields = new ArrayList<CustomField>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTestSuite() {
		return testSuite;
	}

	public void setTestSuite(String testSuite) {
		this.testSuite = testSuite;
	}

	public String getInternalId() {
		return internalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPreConditions() {
		return preConditions;
	}

	public void setPreConditions(String preConditions) {
		this.preConditions = preConditions;
	}

	public String getExecutionType() {
		return executionType;
	}

	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public String getEstdExecDuration() {
		return estdExecDuration;
	}

	public void setEstdExecDuration(String estdExecDuration) {
		this.estdExecDuration = estdExecDuration;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
