package com.atlassian.jira.issue.security;

/** Stand-in for the host's IssueSecurityLevel (the issue-tracker host is served by no registry). */
public interface IssueSecurityLevel {
    Long getId();
    String getName();
}
