package com.atlassian.jira.bc.issue;

/** Stand-in for the host's IssueService (the issue-tracker host is served by no registry). */
public interface IssueService {
}
