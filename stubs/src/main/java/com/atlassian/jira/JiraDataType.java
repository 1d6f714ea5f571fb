package com.atlassian.jira;

/** Stand-in for the host's JiraDataType (the issue-tracker host is served by no registry). */
public interface JiraDataType {
}
