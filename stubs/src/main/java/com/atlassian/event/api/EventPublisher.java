package com.atlassian.event.api;

/** Stand-in for the host's EventPublisher (the issue-tracker host is served by no registry). */
public interface EventPublisher {
}
