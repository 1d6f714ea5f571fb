/*
 * Abstract holder of one parsed import record. Each subclass only names the issue type through
 * getSynapseIssueType, while all fields and accessors live here. Setters store values as given,
 * except setKey. The step map starts empty and sorted by position, while recordToLink and
 * customField stay null until set.
 */
package com.zalviria.synapse.bean;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One record of an import file: the issue fields as read (text), the custom field values by field name, the
 * steps by position, and the record numbers it links to. action is "create" or "update" once decided.
 */
public abstract class ImportBean {

	private String key;
	private String summary;
	private String description;
	private String environment;
	private String assignee;
	private String reporter;
	private String priority;
	private String component;
	private String affectVersion;
	private String fixVersion;
	private String dueDate;
	private String label;
	private String estimation;
	private String requirement;
	private String testSuite;
	private String action;
	/**
	 * Boxed, so it is null until set, unlike recordNo, which reads 0.
	 */
	private Long issueId;
	private int recordNo;
	/**
	 * Null until set. The getter returns the stored list itself, so callers share it and can
	 * change it.
	 */
	private List<Integer> recordToLink;
	private Map<String, String> customField;
	/**
	 * A TreeMap iterates steps in ascending position order, so keys put in as 3, 1, 2 come out as
	 * 1, 2, 3. A repeated position replaces the earlier step.
	 */
	private Map<Integer, TestStepInputBean> stepExpResult = new TreeMap<Integer, TestStepInputBean>();

	/**
	 * Name of the issue type the record is imported as.
	 */
	public abstract String getSynapseIssueType();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		// Only the exact empty string becomes null, so a blank key cell reads the same as no key.
		// "" gives null, while " " stays " ".
		this.key = "".equals(key) ? null : key;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getReporter() {
		return reporter;
	}

	public void setReporter(String reporter) {
		this.reporter = reporter;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public String getAffectVersion() {
		return affectVersion;
	}

	public void setAffectVersion(String affectVersion) {
		this.affectVersion = affectVersion;
	}

	public String getFixVersion() {
		return fixVersion;
	}

	public void setFixVersion(String fixVersion) {
		this.fixVersion = fixVersion;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getEstimation() {
		return estimation;
	}

	public void setEstimation(String estimation) {
		this.estimation = estimation;
	}

	public String getRequirement() {
		return requirement;
	}

	public void setRequirement(String requirement) {
		this.requirement = requirement;
	}

	public String getTestSuite() {
		return testSuite;
	}

	public void setTestSuite(String testSuite) {
		this.testSuite = testSuite;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Long getIssueId() {
		return issueId;
	}

	public void setIssueId(Long issueId) {
		this.issueId = issueId;
	}

	public int getRecordNo() {
		return recordNo;
	}

	public void setRecordNo(int recordNo) {
		this.recordNo = recordNo;
	}

	public List<Integer> getRecordToLink() {
		return recordToLink;
	}

	public void setRecordToLink(List<Integer> recordToLink) {
		this.recordToLink = recordToLink;
	}

	public Map<String, String> getCustomField() {
		return customField;
	}

	public void setCustomField(Map<String, String> customField) {
		this.customField = customField;
	}

	public Map<Integer, TestStepInputBean> getStepExpResult() {
		return stepExpResult;
	}

	public void setStepExpResult(Map<Integer, TestStepInputBean> stepExpResult) {
		// Replaces the sorted map with whatever is passed in, so ascending order holds only if the
		// caller's map keeps it. A null argument is stored as given.
		this.stepExpResult = stepExpResult;
	}
}
