package com.atlassian.jira.issue.customfields.manager;

/** Stand-in for the host's OptionsManager (the issue-tracker host is served by no registry). */
public interface OptionsManager {
}
