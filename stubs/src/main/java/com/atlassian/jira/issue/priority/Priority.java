// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

/** Stand-in for the host's Priority (the issue-tracker host is served by no registry). */
public interface Priority extends IssueConstant {
    String getStatusColor();
}
