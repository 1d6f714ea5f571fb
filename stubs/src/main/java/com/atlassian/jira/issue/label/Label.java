package com.atlassian.jira.issue.label;

/** Stand-in for the host's Label (the issue-tracker host is served by no registry). */
public interface Label {
}
