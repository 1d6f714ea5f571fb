package com.atlassian.jira.bc.issue.search;

/** Stand-in for the host's SearchService (the issue-tracker host is served by no registry). */
public interface SearchService {
}
