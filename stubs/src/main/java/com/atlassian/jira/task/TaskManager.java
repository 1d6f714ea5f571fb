// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.task;

import java.util.concurrent.Callable;

/** Stand-in for the host's TaskManager (the issue-tracker host is served by no registry): background tasks by id. */
public interface TaskManager {

	/** The task with that id, or null when there is none. */
	<V> TaskDescriptor<V> getTask(Long taskId);

	/** Starts the task in the background and answers its id, for {@link #getTask} (the host's issue clone uses it). */
	<V> Long submitTask(Callable<V> task);
}
