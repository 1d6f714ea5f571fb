package com.atlassian.jira.issue.history;

/** Stand-in for the host's ChangeItemBean (the issue-tracker host is served by no registry). */
public class ChangeItemBean {
}
