package com.atlassian.jira.issue.context;

/** Stand-in for the host's IssueContextImpl (the issue-tracker host is served by no registry). */
public class IssueContextImpl {
}
