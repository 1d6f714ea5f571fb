package com.atlassian.jira.plugin.jql.function;

/** Stand-in for the host's AbstractJqlFunction (the issue-tracker host is served by no registry). */
public abstract class AbstractJqlFunction {
}
