package com.atlassian.jira.issue;

/** Stand-in for the host's IssueFieldConstants (the issue-tracker host is served by no registry). */
public class IssueFieldConstants {
}
