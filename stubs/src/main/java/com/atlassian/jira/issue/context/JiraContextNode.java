package com.atlassian.jira.issue.context;

/** Stand-in for the host's JiraContextNode (the issue-tracker host is served by no registry): a scope a field configuration applies to. */
public interface JiraContextNode extends IssueContext {
}
