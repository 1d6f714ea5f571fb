package com.atlassian.jira.task;

/** Stand-in for the host's TaskDescriptor (the issue-tracker host is served by no registry). */
public interface TaskDescriptor<T> {
}
