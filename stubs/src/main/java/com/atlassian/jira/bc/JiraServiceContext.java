package com.atlassian.jira.bc;

/** Stand-in for the host's JiraServiceContext (the issue-tracker host is served by no registry). */
public interface JiraServiceContext {
}
