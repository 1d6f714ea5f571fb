package com.atlassian.jira.jql.query;

/** Stand-in for the host's QueryCreationContext (the issue-tracker host is served by no registry). */
public interface QueryCreationContext {
}
