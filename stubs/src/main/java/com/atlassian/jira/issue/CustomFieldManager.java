package com.atlassian.jira.issue;

/** Stand-in for the host's CustomFieldManager (the issue-tracker host is served by no registry). */
public interface CustomFieldManager {
}
