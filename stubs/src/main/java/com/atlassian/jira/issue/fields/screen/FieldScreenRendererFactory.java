// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.operation.IssueOperation;

/** Stand-in for the host's FieldScreenRendererFactory (the issue-tracker host is served by no registry). */
public interface FieldScreenRendererFactory {
    FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation);
}
