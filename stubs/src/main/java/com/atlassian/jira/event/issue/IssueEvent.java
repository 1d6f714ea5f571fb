package com.atlassian.jira.event.issue;

/** Stand-in for the host's IssueEvent (the issue-tracker host is served by no registry). */
public interface IssueEvent {
}
