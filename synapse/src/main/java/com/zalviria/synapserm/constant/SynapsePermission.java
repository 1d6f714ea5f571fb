package com.zalviria.synapserm.constant;

/**
 * The same permissions as the synapse module's; MANAGE_REQUIREMENTS is inherited.
 */
public class SynapsePermission extends com.zalviria.synapse.constant.SynapsePermission {

	protected SynapsePermission(String key) {
		super(key);
	}
}
