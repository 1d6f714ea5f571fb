package com.atlassian.jira.issue.history;

/** Stand-in for the host's ChangeLogUtils (the issue-tracker host is served by no registry). */
public class ChangeLogUtils {
}
