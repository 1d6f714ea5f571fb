package com.atlassian.jira.plugin.issueview;

/** Stand-in for the host's IssueViewRequestParamsHelper (the issue-tracker host is served by no registry). */
public interface IssueViewRequestParamsHelper {
}
