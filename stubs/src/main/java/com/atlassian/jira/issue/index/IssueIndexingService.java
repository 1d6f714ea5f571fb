// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

/** Stand-in for the host's IssueIndexingService (the issue-tracker host is served by no registry). */
public interface IssueIndexingService {
    void reIndex(Issue issue) throws IndexException;
}
