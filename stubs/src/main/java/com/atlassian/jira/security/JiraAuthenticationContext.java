package com.atlassian.jira.security;

/** Stand-in for the host's JiraAuthenticationContext (the issue-tracker host is served by no registry). */
public interface JiraAuthenticationContext {
}
