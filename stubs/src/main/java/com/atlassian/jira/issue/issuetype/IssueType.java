package com.atlassian.jira.issue.issuetype;

/** Stand-in for the host's IssueType (the issue-tracker host is served by no registry). */
public interface IssueType {
}
