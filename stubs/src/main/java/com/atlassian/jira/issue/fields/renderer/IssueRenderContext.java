// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

/** Stand-in for the host's IssueRenderContext (the issue-tracker host is served by no registry). */
public class IssueRenderContext {
    private final Issue issue;

    public IssueRenderContext(Issue issue) {
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }
}
