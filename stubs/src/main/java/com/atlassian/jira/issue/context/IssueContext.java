package com.atlassian.jira.issue.context;

/** Stand-in for the host's IssueContext (the issue-tracker host is served by no registry). */
public interface IssueContext {
    Long getProjectId();
    String getIssueTypeId();
}
