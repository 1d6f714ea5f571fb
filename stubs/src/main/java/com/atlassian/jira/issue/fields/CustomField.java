package com.atlassian.jira.issue.fields;

/** Stand-in for the host's CustomField (the issue-tracker host is served by no registry). */
public interface CustomField {
}
