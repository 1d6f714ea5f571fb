package com.zalviria.synapserm.constant;

/**
 * The same issue types as the synapse module's; REQUIREMENT is inherited.
 */
public class SynapseIssueType extends com.zalviria.synapse.constant.SynapseIssueType {

	protected SynapseIssueType(String key, String name) {
		super(key, name);
	}
}
