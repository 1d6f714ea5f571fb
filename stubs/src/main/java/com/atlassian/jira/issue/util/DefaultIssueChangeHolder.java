package com.atlassian.jira.issue.util;

/** Stand-in for the host's DefaultIssueChangeHolder (the issue-tracker host is served by no registry). */
public class DefaultIssueChangeHolder {
}
