package com.atlassian.jira.bc.user.search;

/** Stand-in for the host's UserSearchService (the issue-tracker host is served by no registry). */
public interface UserSearchService {
}
