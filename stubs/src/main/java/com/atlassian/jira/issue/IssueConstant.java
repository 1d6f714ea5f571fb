package com.atlassian.jira.issue;

/** Stand-in for the host's IssueConstant (the issue-tracker host is served by no registry). */
public interface IssueConstant {
    String getId();
    String getName();
    String getIconUrl();
    Long getSequence();
}
