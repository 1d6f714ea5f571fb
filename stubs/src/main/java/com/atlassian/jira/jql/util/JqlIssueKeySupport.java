package com.atlassian.jira.jql.util;

/** Stand-in for the host's JqlIssueKeySupport (the issue-tracker host is served by no registry). */
public interface JqlIssueKeySupport {
    /** Whether the text has the form of an issue key (PROJECT-123). */
    boolean isValidIssueKey(String issueKey);
}
