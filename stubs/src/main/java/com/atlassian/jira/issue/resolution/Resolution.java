// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

/** Stand-in for the host's Resolution (the issue-tracker host is served by no registry). */
public interface Resolution extends IssueConstant {
}
