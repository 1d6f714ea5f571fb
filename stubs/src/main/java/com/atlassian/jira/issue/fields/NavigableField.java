package com.atlassian.jira.issue.fields;

/** Stand-in for the host's NavigableField (the issue-tracker host is served by no registry). */
public interface NavigableField extends Field {
    String getColumnCssClass();
}
