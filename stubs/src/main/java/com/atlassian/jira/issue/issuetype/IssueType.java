// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

/** Stand-in for the host's IssueType (the issue-tracker host is served by no registry). */
public interface IssueType extends IssueConstant {
    String getCompleteIconUrl();
}
