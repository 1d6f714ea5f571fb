package com.atlassian.jira.issue.status;

/** Stand-in for the host's Status (the issue-tracker host is served by no registry). */
public interface Status {
}
