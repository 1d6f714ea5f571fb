package com.atlassian.jira.issue.index;

/** Stand-in for the host's IssueIndexingService (the issue-tracker host is served by no registry). */
public interface IssueIndexingService {
}
