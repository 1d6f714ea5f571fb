package com.atlassian.jira.issue.fields;

/** Stand-in for the host's OrderableField (the issue-tracker host is served by no registry). */
public interface OrderableField {
}
