/*
 * Abstract holder for the options used when cloning one issue: the source Issue, the acting user,
 * a clone entity string, a new summary, and boolean flags for attachments, subtasks, links, custom
 * fields and prefix. It declares no abstract methods, so being abstract only means it must be used
 * through a subclass. The flags start false and the object fields start null until set.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public abstract class IssueCloneParamBean {
    private String cloneEntity;
    private String newSummary;
    private boolean attachments;
    private boolean subtasks;
    private boolean links;
    private boolean customFields;
    /**
     * Stored apart from newSummary; nothing here combines the two.
     */
    private boolean prefix;
    private Issue issue;
    
    private ApplicationUser user;

    public String getCloneEntity() {
		return cloneEntity;
	}
	public void setCloneEntity(String cloneEntity) {
		this.cloneEntity = cloneEntity;
	}
	public Issue getIssue() {
        return issue;
    }
    public void setIssue(Issue issue) {
        this.issue = issue;
    }
	public String getNewSummary() {
		return newSummary;
	}
	public void setNewSummary(String newSummary) {
		this.newSummary = newSummary;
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

	public ApplicationUser getUser() {
		return user;
	}

	public void setUser(ApplicationUser user) {
		this.user = user;
	}

	public boolean isPrefix() {
		return prefix;
	}

	public void setPrefix(boolean prefix) {
		this.prefix = prefix;
	}
}
