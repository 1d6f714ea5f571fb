package com.atlassian.jira.issue.fields;

/** Stand-in for the host's FieldManager (the issue-tracker host is served by no registry). */
public interface FieldManager {
}
