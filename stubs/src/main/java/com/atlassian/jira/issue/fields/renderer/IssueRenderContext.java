package com.atlassian.jira.issue.fields.renderer;

/** Stand-in for the host's IssueRenderContext (the issue-tracker host is served by no registry). */
public interface IssueRenderContext {
}
