package com.atlassian.jira.task;

/** Stand-in for the host's TaskDescriptor (the issue-tracker host is served by no registry): the state of a background task. */
public interface TaskDescriptor<T> {

	Long getTaskId();

	boolean isFinished();

	boolean isCancelled();

	/** The task's result once finished, else null. */
	T getResult();
}
