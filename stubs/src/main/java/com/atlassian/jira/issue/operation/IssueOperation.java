package com.atlassian.jira.issue.operation;

/** Stand-in for the host's IssueOperation (the issue-tracker host is served by no registry). */
public interface IssueOperation {
}
