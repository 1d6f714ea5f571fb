package com.zalviria.synapse.core.tree;

import java.util.List;

/** A wrapper for list of event receivers
 */
public interface TreeEventSubscriberLog {

	/**
	 * Gets all the subscribed event receivers
	 * @return receivers
	 */
	public List<EventReceiver> getReceivers();
	
	/**
	 * Adds a receiver to this log.
	 * @param eventReciever receiver
	 */
	public void addReceiver(EventReceiver eventReciever);
}
