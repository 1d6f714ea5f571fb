/*
 * Mutable parameter holder for a clone request: a prefix text, five boolean copy options
 * (attachments, subtasks, links, requirements, custom fields), a target test suite id, the source
 * members in two forms and the acting user. It has no logic of its own. Every field is read and
 * written through a plain getter and setter, and the booleans start false while the object fields
 * start null until set.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;

public class CloneParamBean {
	private String prefixText;
	private boolean attachments;
	private boolean subtasks;
	private boolean links;
	private boolean requirements;
	private boolean customFields;
	/**
	 * Boxed Integer, so an unset target stays null rather than 0, and callers that unbox it must
	 * set it first.
	 */
	private Integer targetTestSuiteId;
	/**
	 * Source members as id strings, kept apart from sourceMemberBeans; setting one collection does
	 * not fill or check the other.
	 */
	private List<String> soureMemberIds;
	private Collection<TestSuiteMemberOutputBean> sourceMemberBeans;
	
	private ApplicationUser user;
	
	public String getPrefixText() {
		return prefixText;
	}
	public void setPrefixText(String prefixText) {
		this.prefixText = prefixText;
	}
	public boolean isAttachments() {
		return attachments;
	}
	public void setAttachments(boolean attachments) {
		this.attachments = attachments;
	}
	public boolean isSubtasks() {
		return subtasks;
	}
	public void setSubtasks(boolean subtasks) {
		this.subtasks = subtasks;
	}
	public boolean isLinks() {
		return links;
	}
	public void setLinks(boolean links) {
		this.links = links;
	}
	public boolean isCustomFields() {
		return customFields;
	}
	public void setCustomFields(boolean customFields) {
		this.customFields = customFields;
	}
	public Integer getTargetTestSuiteId() {
		return targetTestSuiteId;
	}
	public void setTargetTestSuiteId(Integer targetTestSuiteId) {
		this.targetTestSuiteId = targetTestSuiteId;
	}
	public ApplicationUser getUser() {
		return user;
	}
	public void setUser(ApplicationUser user) {
		this.user = user;
	}
	public List<String> getSoureMemberIds() {
		return soureMemberIds;
	}
	public void setSoureMemberIds(List<String> soureMemberIds) {
		this.soureMemberIds = soureMemberIds;
	}
	public Collection<TestSuiteMemberOutputBean> getSourceMemberBeans() {
		return sourceMemberBeans;
	}
	public void setSourceMemberBeans(Collection<TestSuiteMemberOutputBean> sourceMemberBeans) {
		this.sourceMemberBeans = sourceMemberBeans;
	}
	public boolean isRequirements() {
		return requirements;
	}
	public void setRequirements(boolean requirements) {
		this.requirements = requirements;
	}
}
