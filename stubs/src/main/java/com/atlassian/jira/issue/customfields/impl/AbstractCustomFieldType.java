package com.atlassian.jira.issue.customfields.impl;

/** Stand-in for the host's AbstractCustomFieldType (the issue-tracker host is served by no registry). */
public interface AbstractCustomFieldType {
}
