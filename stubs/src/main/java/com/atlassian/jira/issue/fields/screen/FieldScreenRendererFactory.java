package com.atlassian.jira.issue.fields.screen;

/** Stand-in for the host's FieldScreenRendererFactory (the issue-tracker host is served by no registry). */
public interface FieldScreenRendererFactory {
}
