package com.atlassian.jira.issue.util;

/** Stand-in for the host's IssueChangeHolder (the issue-tracker host is served by no registry). */
public interface IssueChangeHolder {
}
