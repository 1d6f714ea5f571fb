// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.views.util;

import com.atlassian.jira.issue.Issue;

/** Stand-in for the host's IssueViewUtil (the issue-tracker host is served by no registry). */
public interface IssueViewUtil {
    /** The value rendered with the renderer the field uses on the issue's field layout. */
    String getRenderedContent(String fieldName, String value, Issue issue);
}
