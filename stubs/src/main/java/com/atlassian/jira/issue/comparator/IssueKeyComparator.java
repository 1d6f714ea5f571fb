package com.atlassian.jira.issue.comparator;

/** Stand-in for the host's IssueKeyComparator (the issue-tracker host is served by no registry). */
public class IssueKeyComparator {
}
