package com.atlassian.jira.jql.builder;

/** Stand-in for the host's JqlClauseBuilder (the issue-tracker host is served by no registry). */
public interface JqlClauseBuilder {
}
