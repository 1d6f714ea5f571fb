package com.zalviria.synapse.web.panel;

import com.zalviria.synapse.core.sample.SampleTreeEventReceiver;
import com.zalviria.synapse.core.tree.EventReceiver;
import com.zalviria.synapse.core.tree.TreeEventSubscriberLog;
import com.zalviria.synapserm.event.receiver.RequirementSuiteTreeEventReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The one log SynapseTreeREST is given: it holds the receivers of every tree of the plug-in,
 * the sample's and the requirement suite tree's included; each event goes to the receiver of
 * its tree category.
 */
public class SynapseTreeEventSubscriberLog implements TreeEventSubscriberLog {
	List<EventReceiver> receivers = new ArrayList<EventReceiver>();

	public SynapseTreeEventSubscriberLog(RequirementTreeEventReceiver requirementTreeEventReceiver,
			TestCycleTreeEventReceiver testCycleTreeEventReceiver,
			TestPlanMemberTreeEventReceiver testPlanMemberTreeEventReceiver,
			TestSuiteTreeEventReceiver testSuiteTreeEventReceiver, SampleTreeEventReceiver sampleTreeEventReceiver,
			RequirementSuiteTreeEventReceiver requirementSuiteTreeEventReceiver) {
		addReceiver(requirementTreeEventReceiver);
		addReceiver(testCycleTreeEventReceiver);
		addReceiver(testPlanMemberTreeEventReceiver);
		addReceiver(testSuiteTreeEventReceiver);
		addReceiver(sampleTreeEventReceiver);
		addReceiver(requirementSuiteTreeEventReceiver);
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
