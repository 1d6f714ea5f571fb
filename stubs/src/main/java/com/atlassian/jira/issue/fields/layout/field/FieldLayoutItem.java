package com.atlassian.jira.issue.fields.layout.field;

/** Stand-in for the host's FieldLayoutItem (the issue-tracker host is served by no registry). */
public interface FieldLayoutItem {
}
