package com.atlassian.jira.issue.operation;

/** Stand-in for the host's IssueOperations (the issue-tracker host is served by no registry). */
public class IssueOperations {
}
