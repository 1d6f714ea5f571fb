package com.atlassian.jira.event.type;

/** Stand-in for the host's EventType (the issue-tracker host is served by no registry): ids of the issue events. */
public class EventType {

	public static final Long ISSUE_CREATED_ID = 1L;
	public static final Long ISSUE_UPDATED_ID = 2L;
	public static final Long ISSUE_ASSIGNED_ID = 3L;
	public static final Long ISSUE_DELETED_ID = 8L;
	public static final Long ISSUE_MOVED_ID = 9L;

	private EventType() {
	}
}
