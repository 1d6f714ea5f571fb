package com.atlassian.jira.issue.search;

/** Stand-in for the host's SearchResults (the issue-tracker host is served by no registry). */
public interface SearchResults {
}
