package com.atlassian.jira.plugin.issuetabpanel;

/** Stand-in for the host's IssueTabPanelModuleDescriptor (the issue-tracker host is served by no registry). */
public interface IssueTabPanelModuleDescriptor {
}
