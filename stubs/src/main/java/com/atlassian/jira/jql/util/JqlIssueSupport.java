// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

/** Stand-in for the host's JqlIssueSupport (the issue-tracker host is served by no registry): issue look-ups for JQL functions. */
public interface JqlIssueSupport {
    /** The issue if it exists and the user may browse it, else null. */
    Issue getIssue(long id, ApplicationUser user);

    /** The issue, whoever asks, or null. */
    Issue getIssue(long id);

    /** The issue with this key (any case) if the user may browse it, else null. */
    Issue getIssue(String issueKey, ApplicationUser user);

    Issue getIssue(String issueKey);

    /** Those of the keys that name no issue. */
    Set<String> getKeysOfMissingIssues(Set<String> issueKeys);
}
