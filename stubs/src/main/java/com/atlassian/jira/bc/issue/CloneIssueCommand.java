package com.atlassian.jira.bc.issue;

/** Stand-in for the host's CloneIssueCommand (the issue-tracker host is served by no registry). */
public interface CloneIssueCommand {
}
