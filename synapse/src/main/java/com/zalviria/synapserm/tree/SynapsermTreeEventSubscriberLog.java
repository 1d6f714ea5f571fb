/*
 * Holds this module's tree event receivers in a list. The list is seeded at construction with the
 * requirement-suite receiver and grows in insertion order through addReceiver, with duplicates
 * kept.
 */
package com.zalviria.synapserm.tree;

import com.zalviria.synapse.core.tree.EventReceiver;
import com.zalviria.synapse.core.tree.TreeEventSubscriberLog;
import com.zalviria.synapserm.event.receiver.RequirementSuiteTreeEventReceiver;

import java.util.ArrayList;
import java.util.List;

public class SynapsermTreeEventSubscriberLog implements TreeEventSubscriberLog {
    List<EventReceiver> receivers = new ArrayList<>();

    public SynapsermTreeEventSubscriberLog(RequirementSuiteTreeEventReceiver requirementSuiteTreeEventReceiver) {
        this.addReceiver(requirementSuiteTreeEventReceiver);
    }
    @Override
    public List<EventReceiver> getReceivers() {
        // Returns the live list, not a copy, so callers see later additions and can modify it.
        return receivers;
    }

    @Override
    public void addReceiver(EventReceiver eventReceiver) {
        receivers.add(eventReceiver);
    }
}
