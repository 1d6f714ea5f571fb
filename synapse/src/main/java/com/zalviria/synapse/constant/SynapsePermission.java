package com.zalviria.synapse.constant;

/**
 * The plug-in's permissions; BROWSE_SYNAPSE_PANELS is inherited from the core type. Each key is
 * stored in the PERMISSION column of the permission table.
 */
public class SynapsePermission extends com.zalviria.synapse.core.constant.SynapsePermission {

	public static final SynapsePermission MANAGE_REQUIREMENTS = new SynapsePermission("manage-requirements");
	public static final SynapsePermission MANAGE_TESTCASES = new SynapsePermission("manage-testcases");
	public static final SynapsePermission MANAGE_TESTSUITES = new SynapsePermission("manage-testsuites");
	public static final SynapsePermission MANAGE_TESTPLANS = new SynapsePermission("manage-testplans");
	public static final SynapsePermission EXECUTE_TESTRUNS = new SynapsePermission("execute-testruns");

	protected SynapsePermission(String key) {
		super(key);
	}
}
