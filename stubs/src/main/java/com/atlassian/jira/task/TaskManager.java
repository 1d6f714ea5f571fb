package com.atlassian.jira.task;

/** Stand-in for the host's TaskManager (the issue-tracker host is served by no registry). */
public interface TaskManager {
}
