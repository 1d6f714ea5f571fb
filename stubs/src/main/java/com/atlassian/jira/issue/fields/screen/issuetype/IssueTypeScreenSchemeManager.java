// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;

/** Stand-in for the host's IssueTypeScreenSchemeManager (the issue-tracker host is served by no registry). */
public interface IssueTypeScreenSchemeManager {
    FieldScreenScheme getFieldScreenScheme(Issue issue);
}
