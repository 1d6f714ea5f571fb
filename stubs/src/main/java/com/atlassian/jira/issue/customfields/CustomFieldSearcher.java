package com.atlassian.jira.issue.customfields;

/** Stand-in for the host's CustomFieldSearcher (the issue-tracker host is served by no registry). */
public interface CustomFieldSearcher {
}
