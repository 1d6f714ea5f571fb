package com.atlassian.jira.event.type;

/** Stand-in for the host's EventDispatchOption (the issue-tracker host is served by no registry): whether an issue change publishes an event, and which. */
public final class EventDispatchOption {

	public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption(null);
	public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption(EventType.ISSUE_UPDATED_ID);

	private final Long eventTypeId;

	private EventDispatchOption(Long eventTypeId) {
		this.eventTypeId = eventTypeId;
	}

	public boolean isEventBeingSent() {
		return eventTypeId != null;
	}

	public Long getEventTypeId() {
		return eventTypeId;
	}
}
