package com.atlassian.jira.issue.views;

/** Stand-in for the host's SearchLinkGenerator (the issue-tracker host is served by no registry). */
public interface SearchLinkGenerator {
}
