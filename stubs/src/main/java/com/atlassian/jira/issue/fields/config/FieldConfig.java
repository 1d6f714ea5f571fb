package com.atlassian.jira.issue.fields.config;

/** Stand-in for the host's FieldConfig (the issue-tracker host is served by no registry). */
public interface FieldConfig {
}
