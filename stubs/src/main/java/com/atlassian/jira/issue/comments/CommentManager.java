package com.atlassian.jira.issue.comments;

/** Stand-in for the host's CommentManager (the issue-tracker host is served by no registry). */
public interface CommentManager {
}
