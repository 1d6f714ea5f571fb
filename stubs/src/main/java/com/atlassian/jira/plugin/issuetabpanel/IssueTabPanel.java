package com.atlassian.jira.plugin.issuetabpanel;

/** Stand-in for the host's IssueTabPanel (the issue-tracker host is served by no registry). */
public interface IssueTabPanel {
}
