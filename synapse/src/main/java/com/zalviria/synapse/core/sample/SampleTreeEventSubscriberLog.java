package com.zalviria.synapse.core.sample;

import com.zalviria.synapse.core.tree.EventReceiver;
import com.zalviria.synapse.core.tree.TreeEventSubscriberLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscription log for the sample tree, pre-filled with the sample receiver passed to the
 * constructor. getReceivers returns the live list, so changes made through it also change this
 * log.
 */
public class SampleTreeEventSubscriberLog implements TreeEventSubscriberLog {

	List<EventReceiver> receivers = new ArrayList<EventReceiver>();
	
	public SampleTreeEventSubscriberLog(SampleTreeEventReceiver sampleTreeEventReceiver) {
		receivers.add(sampleTreeEventReceiver);
	}
	
	@Override
	public List<EventReceiver> getReceivers() {
		return receivers;
	}

	@Override
	public void addReceiver(EventReceiver eventReceiver) {
		receivers.add(eventReceiver);
	}
	
}
