package com.zalviria.synapse.constant;

/**
 * Roles a permission can be granted to; the key is stored in the ROLE column of the permission
 * table. TESTER and TEST_LEAD stand for the project roles mapped in the configuration.
 */
public enum SynapseRole {
	TESTER("tester"),
	TEST_LEAD("testlead"),
	ANYONE("anyone");

	private String key;

	private SynapseRole(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
