package com.atlassian.jira.issue.search;

/** Stand-in for the host's SearchProvider (the issue-tracker host is served by no registry) (the plug-in only receives it). */
public interface SearchProvider {
}
