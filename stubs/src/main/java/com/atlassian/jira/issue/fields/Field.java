package com.atlassian.jira.issue.fields;

/** Stand-in for the host's Field (the issue-tracker host is served by no registry). */
public interface Field {
    String getId();
    String getName();
}
