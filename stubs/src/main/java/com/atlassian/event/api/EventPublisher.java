package com.atlassian.event.api;

/** Stand-in for the host's EventPublisher (the issue-tracker host is served by no registry):
 * hands each published event to the {@link EventListener} methods of the registered listeners that take it. */
public interface EventPublisher {

	void publish(Object event);

	void register(Object listener);

	void unregister(Object listener);
}
