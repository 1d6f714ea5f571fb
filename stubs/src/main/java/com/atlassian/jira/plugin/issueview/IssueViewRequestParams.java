package com.atlassian.jira.plugin.issueview;

/** Stand-in for the host's IssueViewRequestParams (the issue-tracker host is served by no registry): the fields an issue view is asked for. */
public interface IssueViewRequestParams {
}
