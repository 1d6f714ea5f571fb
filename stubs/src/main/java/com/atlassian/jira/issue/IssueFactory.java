package com.atlassian.jira.issue;

/** Stand-in for the host's IssueFactory (the issue-tracker host is served by no registry). */
public interface IssueFactory {
    /** A new, not yet stored issue. */
    MutableIssue getIssue();
}
