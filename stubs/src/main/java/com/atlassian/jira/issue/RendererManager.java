// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

/** Stand-in for the host's RendererManager (the issue-tracker host is served by no registry). */
public interface RendererManager {
    JiraRendererPlugin getRendererForType(String rendererType);
}
