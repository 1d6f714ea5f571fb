package com.zalviria.synapse.constant;

/**
 * The issue types the plug-in works with. The name is the issue type's default name (and the
 * label SynapseConfig switches on); the key is the config key under which the mapped issue type
 * id(s) are stored (ConfigMap rows for requirement and bug, application properties for test
 * case and test plan). A class, not an enum, so synapserm's SynapseIssueType can extend it.
 */
public class SynapseIssueType {

	public static final SynapseIssueType TEST_CASE = new SynapseIssueType("synapse.config.issuetype.testcase", "Test Case");
	public static final SynapseIssueType TEST_PLAN = new SynapseIssueType("synapse.config.issuetype.testplan", "Test Plan");
	public static final SynapseIssueType REQUIREMENT = new SynapseIssueType("synapse.config.issuetype.requirement", "Requirement");
	public static final SynapseIssueType BUG = new SynapseIssueType("synapse.config.issuetype.bug", "Bug");

	private final String key;
	private final String name;

	protected SynapseIssueType(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
