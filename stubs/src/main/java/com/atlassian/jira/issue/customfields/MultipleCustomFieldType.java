package com.atlassian.jira.issue.customfields;

/** Stand-in for the host's MultipleCustomFieldType (the issue-tracker host is served by no registry). */
public interface MultipleCustomFieldType<T, S> extends CustomFieldType<T, S> {
}
