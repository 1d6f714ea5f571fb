package com.atlassian.jira.issue.fields.renderer;

/** Stand-in for the host's JiraRendererPlugin (the issue-tracker host is served by no registry). */
public interface JiraRendererPlugin {
    String render(String value, IssueRenderContext context);
    String renderAsText(String value, IssueRenderContext context);
}
