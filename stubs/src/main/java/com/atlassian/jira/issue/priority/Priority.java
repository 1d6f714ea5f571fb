package com.atlassian.jira.issue.priority;

/** Stand-in for the host's Priority (the issue-tracker host is served by no registry). */
public interface Priority {
}
