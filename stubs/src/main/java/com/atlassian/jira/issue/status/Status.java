// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.status.category.StatusCategory;

/** Stand-in for the host's Status (the issue-tracker host is served by no registry). */
public interface Status extends IssueConstant {
    StatusCategory getStatusCategory();
}
