package com.atlassian.jira.issue.security;

import java.util.Collection;

/** Stand-in for the host's IssueSecurityLevelManager (the issue-tracker host is served by no registry). */
public interface IssueSecurityLevelManager {
    Collection<IssueSecurityLevel> getIssueSecurityLevelsByName(String name);
}
