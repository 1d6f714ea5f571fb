/*
 * Plain holder filled for each failed import record: its position, summary, reason text, exception
 * text and issue key. None of the setters check their input, and recordCount is the only field
 * that does not start out null.
 */
package com.zalviria.synapse.bean;

/**
 * One import record that could not be created or updated; issueKey stays null when no issue exists.
 */
public class CreateFailureBean {

	/**
	 * The record's number in the import. It is a primitive, so it reads 0 when never set.
	 */
	private int recordCount;
	private String summary;
	private String failureReason;
	private String failureException;
	private String issueKey;

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public String getFailureException() {
		return failureException;
	}

	public void setFailureException(String failureException) {
		this.failureException = failureException;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}
}
