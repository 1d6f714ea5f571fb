/*
 * Each bean is one node of a chapter tree: it holds its child beans, so a full outline is reached
 * by walking down from the top beans. Setters store the given lists themselves.
 */
package com.zalviria.synapserm.web.issue.views.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;

import java.util.List;

/**
 * One chapter of the Word export: a requirement, its chapter number ("1", "1.2", ...), its
 * comments and the chapters of its child requirements.
 */
public class RequirementChapterBean {

	private Issue issue;
	private String level;
	/**
	 * Null until set; each entry is a nested chapter.
	 */
	private List<RequirementChapterBean> childIssues;
	private List<Comment> comments;

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public List<RequirementChapterBean> getChildIssues() {
		return childIssues;
	}

	public void setChildIssues(List<RequirementChapterBean> childIssues) {
		this.childIssues = childIssues;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	/**
	 * Shows only the issue key, or null when no issue is set, and the level; children and comments
	 * are left out.
	 */
	@Override
	public String toString() {
		return "RequirementChapterBean [issue=" + (issue != null ? issue.getKey() : null) + ", level=" + level + "]";
	}
}
