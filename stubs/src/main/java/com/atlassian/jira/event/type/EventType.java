package com.atlassian.jira.event.type;

/** Stand-in for the host's EventType (the issue-tracker host is served by no registry). */
public class EventType {
}
