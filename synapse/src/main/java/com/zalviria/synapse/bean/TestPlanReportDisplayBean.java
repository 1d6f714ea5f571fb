/*
 * Holds one row of a test plan report: fixed fields set through plain setters, plus dynamic
 * columns. The columns are kept as an ordered key set, a display name per key and a value per key.
 * The ordered getters walk the keys in insertion order, so names and values line up column by
 * column.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestPlanReportDisplayBean {

	private String runId;
	private String cycleId;
	private String testPlanKey;
	private String testPlanSummary;
	private String tester;
	private String status;
	private String lozenge;
	private String executedBy;
	private String executedOn;
	private Long estimate;
	private Long effort;
	private String comments;
	private Integer type;
	private Collection<TestRunAttachmentOutputBean> testRunAttachments;




	/**
	 * Keeps insertion order and no duplicates, so adding an existing key again neither repeats it
	 * nor moves it.
	 */
	private Set<String> fieldKeys = new LinkedHashSet<String>();
	private Map<String, String> keyNames = new HashMap<String, String>();

	private Map<String, Object> values = new HashMap<String, Object>();

	public TestPlanReportDisplayBean() {
	}

	public void addKey(String key) {
		fieldKeys.add(key);
	}

	/**
	 * Registers the key and its label together; a repeat call keeps the key's position but
	 * replaces the label.
	 */
	public void addKeyDisplayName(String key, String value) {
		addKey(key);
		keyNames.put(key, value);
	}

	public String getKeyDisplayName(String key) {
		return keyNames.get(key);
	}
	/**
	 * Does not register the key, so a value under a key never passed to addKey stays out of the
	 * ordered lists.
	 */
	public void addValue(String key, Object value) {
		values.put(key, value);
	}

	public Set<String> getFieldKeys() {
		return fieldKeys;
	}

	/**
	 * Returns the live map, so changes the caller makes show up in this bean.
	 */
	public Map<String, Object> getValues() {
		return values;
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	/**
	 * Gives one entry per key in fieldKeys order, null where no value was added. Example:
	 * addKey("a"), addKeyDisplayName("b","B") and addValue("b",5) give values [null, 5] and names
	 * [null, "B"].
	 */
	public List<Object> getOrderedValues() {
		List<Object> orderedValues = new ArrayList<Object>();
		for (String key : fieldKeys) {
			orderedValues.add(values.get(key));
		}
		return orderedValues;
	}

	/**
	 * Walks the keys the same way as getOrderedValues but over display names, giving null for keys
	 * added with addKey alone.
	 */
	public List<String> getOrderedKeyNames() {
		List<String> orderedKeyNames = new ArrayList<String>();
		for (String key : fieldKeys) {
			orderedKeyNames.add(keyNames.get(key));
		}
		return orderedKeyNames;
	}

	
	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}
	
	public String getCycleId() {
		return cycleId;
	}

	public void setCycleId(String cycleId) {
		this.cycleId = cycleId;
	}

	public String getLozenge() {
		return lozenge;
	}

	public void setLozenge(String lozenge) {
		this.lozenge = lozenge;
	}

	public String getTestPlanKey() {
		return testPlanKey;
	}

	public void setTestPlanKey(String testPlanKey) {
		this.testPlanKey = testPlanKey;
	}

	public String getTestPlanSummary() {
		return testPlanSummary;
	}

	public void setTestPlanSummary(String testPlanSummary) {
		this.testPlanSummary = testPlanSummary;
	}

	public String getTester() {
		return tester;
	}

	public void setTester(String tester) {
		this.tester = tester;
	}
	
	public String getExecutedOn() {
		return executedOn;
	}

	public void setExecutedOn(String executedOn) {
		this.executedOn = executedOn;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public Collection<TestRunAttachmentOutputBean> getTestRunAttachments() {
		return testRunAttachments;
	}

	public void setTestRunAttachments(Collection<TestRunAttachmentOutputBean> testRunAttachments) {
		this.testRunAttachments = testRunAttachments;
	}

	public String getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(String executedBy) {
		this.executedBy = executedBy;
	}

	public Long getEstimate() {
		return estimate;
	}

	public void setEstimate(Long estimate) {
		this.estimate = estimate;
	}

	public Long getEffort() {
		return effort;
	}

	public void setEffort(Long effort) {
		this.effort = effort;
	}
	
	/**
	 * Passes the estimate, which may be null, straight to PluginUtil for formatting;
	 * getEffortAsString does the same for effort.
	 */
	public String getEstimateAsString() {
		return PluginUtil.convertMinuteToPrettifiedText(estimate);
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
	
	public String getEffortAsString() {
		return PluginUtil.convertMinuteToPrettifiedText(effort);
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
	
}
