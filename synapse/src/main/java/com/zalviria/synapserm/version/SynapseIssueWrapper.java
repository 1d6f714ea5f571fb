/*
 * Plain holder pairing a mutable Jira issue with its SynapseFields and a list of attachment
 * strings; each getter returns exactly what its setter stored.
 */
package com.zalviria.synapserm.version;

import com.atlassian.jira.issue.MutableIssue;

import java.util.List;

public class SynapseIssueWrapper {
	private MutableIssue issue;
	private SynapseFields synapseFields;
	/**
	 * Stays null until set; unlike SynapseFields, no empty list is substituted.
	 */
	private List<String> attachments = null;

	public MutableIssue getIssue() {
		return issue;
	}

	public void setIssue(MutableIssue issue) {
		this.issue = issue;
	}

	public SynapseFields getSynapseFields() {
		return synapseFields;
	}

	public void setSynapseFields(SynapseFields synapseFields) {
		this.synapseFields = synapseFields;
	}

	public List<String> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<String> attachments) {
		this.attachments = attachments;
	}
	
	

}
