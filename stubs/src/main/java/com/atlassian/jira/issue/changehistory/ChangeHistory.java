package com.atlassian.jira.issue.changehistory;

/** Stand-in for the host's ChangeHistory (the issue-tracker host is served by no registry). */
public interface ChangeHistory {
}
