package com.atlassian.jira.issue.customfields;

/** Stand-in for the host's CustomFieldType (the issue-tracker host is served by no registry). */
public interface CustomFieldType {
}
