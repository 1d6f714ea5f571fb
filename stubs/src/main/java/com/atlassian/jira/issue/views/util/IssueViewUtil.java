package com.atlassian.jira.issue.views.util;

/** Stand-in for the host's IssueViewUtil (the issue-tracker host is served by no registry). */
public interface IssueViewUtil {
}
