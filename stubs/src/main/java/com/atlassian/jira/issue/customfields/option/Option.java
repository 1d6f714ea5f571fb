package com.atlassian.jira.issue.customfields.option;

/** Stand-in for the host's Option (the issue-tracker host is served by no registry). */
public interface Option<T> {
}
