package com.atlassian.jira.task;

/** Stand-in for the host's TaskManager (the issue-tracker host is served by no registry): background tasks by id. */
public interface TaskManager {

	/** The task with that id, or null when there is none. */
	<V> TaskDescriptor<V> getTask(Long taskId);
}
