// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.security;

import java.util.Collection;

/** Stand-in for the host's IssueSecurityLevelManager (the issue-tracker host is served by no registry). */
public interface IssueSecurityLevelManager {
    Collection<IssueSecurityLevel> getIssueSecurityLevelsByName(String name);

    IssueSecurityLevel getSecurityLevel(Long id);
}
