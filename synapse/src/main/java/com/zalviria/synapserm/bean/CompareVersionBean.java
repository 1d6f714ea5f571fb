/*
 * Gathers everything needed to show two versions of an issue side by side. For each side it holds
 * the version number, a date string, the Issue and a SynapseIssueWrapper. It also holds the
 * per-field comparison beans, a tab list, the attachment comparison and parameter maps for the
 * details, people and date blocks. It is a passive container: a builder sets each part and a view
 * reads it back, and lists and maps are stored and returned by reference, not copied. Nothing ties
 * the left and right halves together, so keeping them consistent is up to the caller.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapserm.helper.SynapseDetailsBlockHelper;
import com.zalviria.synapserm.version.SynapseIssueWrapper;

import java.util.List;
import java.util.Map;

public class CompareVersionBean {
	
	/**
	 * The date is kept as an already formatted string, not as a timestamp, so no formatting
	 * happens here.
	 */
	private Integer leftVersionNo;
	private String leftVersionDate;
	private Integer rightVersionNo;
	private String rightVersionDate;
	private Issue leftVersionIssue;
	private Issue rightVersionIssue;
	private SynapseIssueWrapper leftIssueWrapper;
	private SynapseIssueWrapper rightIssueWrapper;
	/**
	 * Jira field comparisons are an ordered list, so they display in the order the builder added
	 * them.
	 */
	private List<CompareJiraFieldBean> jiraFieldBeans;
	/**
	 * Tabs use the nested CompareSimpleTab type from SynapseDetailsBlockHelper.
	 */
	private List<SynapseDetailsBlockHelper.CompareSimpleTab> tabs;
	/**
	 * Non-Jira field comparisons are keyed by string, so one field can be looked up directly, and
	 * putting a bean under an existing key replaces the earlier one.
	 */
	private Map<String, CompareSynapseFieldBean> synapseFieldBeans;
	/**
	 * Attachments are held outside the keyed map as a single comparison bean of their own.
	 */
	private CompareSynapseFieldBean attachments;
	
	/**
	 * The block parameter maps hold untyped Object values, so readers must know the expected types
	 * and cast them.
	 */
	private Map<String, Object> detailsBlockParameters;
	private Map<String, Object> peopleBlockParameters;
	private Map<String, Object> dateBlockParameters;
	
	public Integer getLeftVersionNo() {
		return leftVersionNo;
	}
	public void setLeftVersionNo(Integer leftVersionNo) {
		this.leftVersionNo = leftVersionNo;
	}
	public String getLeftVersionDate() {
		return leftVersionDate;
	}
	public void setLeftVersionDate(String leftVersionDate) {
		this.leftVersionDate = leftVersionDate;
	}
	public Integer getRightVersionNo() {
		return rightVersionNo;
	}
	public void setRightVersionNo(Integer rightVersionNo) {
		this.rightVersionNo = rightVersionNo;
	}
	public String getRightVersionDate() {
		return rightVersionDate;
	}
	public void setRightVersionDate(String rightVersionDate) {
		this.rightVersionDate = rightVersionDate;
	}
	public Issue getLeftVersionIssue() {
		return leftVersionIssue;
	}
	public void setLeftVersionIssue(Issue leftVersionIssue) {
		this.leftVersionIssue = leftVersionIssue;
	}
	public Issue getRightVersionIssue() {
		return rightVersionIssue;
	}
	public void setRightVersionIssue(Issue rightVersionIssue) {
		this.rightVersionIssue = rightVersionIssue;
	}
	public List<CompareJiraFieldBean> getJiraFieldBeans() {
		return jiraFieldBeans;
	}
	public void setJiraFieldBeans(List<CompareJiraFieldBean> jiraFieldBeans) {
		this.jiraFieldBeans = jiraFieldBeans;
	}
	public List<SynapseDetailsBlockHelper.CompareSimpleTab> getTabs() {
		return tabs;
	}
	public void setTabs(List<SynapseDetailsBlockHelper.CompareSimpleTab> tabs) {
		this.tabs = tabs;
	}
	public Map<String, CompareSynapseFieldBean> getSynapseFieldBeans() {
		return synapseFieldBeans;
	}
	public void setSynapseFieldBeans(Map<String, CompareSynapseFieldBean> synapseFieldBeans) {
		this.synapseFieldBeans = synapseFieldBeans;
	}
	public SynapseIssueWrapper getLeftIssueWrapper() {
		return leftIssueWrapper;
	}
	public void setLeftIssueWrapper(SynapseIssueWrapper leftIssueWrapper) {
		this.leftIssueWrapper = leftIssueWrapper;
	}
	public SynapseIssueWrapper getRightIssueWrapper() {
		return rightIssueWrapper;
	}
	public void setRightIssueWrapper(SynapseIssueWrapper rightIssueWrapper) {
		this.rightIssueWrapper = rightIssueWrapper;
	}
	public CompareSynapseFieldBean getAttachments() {
		return attachments;
	}
	public void setAttachments(CompareSynapseFieldBean attachments) {
		this.attachments = attachments;
	}
	public Map<String, Object> getDetailsBlockParameters() {
		return detailsBlockParameters;
	}
	public void setDetailsBlockParameters(Map<String, Object> detailsBlockParameters) {
		this.detailsBlockParameters = detailsBlockParameters;
	}
	public Map<String, Object> getPeopleBlockParameters() {
		return peopleBlockParameters;
	}
	public void setPeopleBlockParameters(Map<String, Object> peopleBlockParameters) {
		this.peopleBlockParameters = peopleBlockParameters;
	}
	public Map<String, Object> getDateBlockParameters() {
		return dateBlockParameters;
	}
	public void setDateBlockParameters(Map<String, Object> dateBlockParameters) {
		this.dateBlockParameters = dateBlockParameters;
	}
}
