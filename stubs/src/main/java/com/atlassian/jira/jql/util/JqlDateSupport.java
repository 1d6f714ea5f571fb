package com.atlassian.jira.jql.util;

/** Stand-in for the host's JqlDateSupport (the issue-tracker host is served by no registry). */
public interface JqlDateSupport {
}
