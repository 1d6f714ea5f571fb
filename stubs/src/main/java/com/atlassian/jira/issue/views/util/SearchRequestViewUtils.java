package com.atlassian.jira.issue.views.util;

/** Stand-in for the host's SearchRequestViewUtils (the issue-tracker host is served by no registry). */
public class SearchRequestViewUtils {
}
