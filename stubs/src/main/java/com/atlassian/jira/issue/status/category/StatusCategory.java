package com.atlassian.jira.issue.status.category;

/** Stand-in for the host's StatusCategory (the issue-tracker host is served by no registry). */
public interface StatusCategory {
    String getColorName();
}
