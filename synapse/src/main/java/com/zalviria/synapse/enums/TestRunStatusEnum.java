package com.zalviria.synapse.enums;

import com.zalviria.synapse.bean.StatusLozenge;

/**
 * Run and step statuses. The name is the value stored on runs and steps, the key its i18n key.
 */
public enum TestRunStatusEnum {
	PASSED("Passed", "synapse.status.testrun.passed", StatusLozenge.RUN_STATUS_PASSED),
	FAILED("Failed", "synapse.status.testrun.failed", StatusLozenge.RUN_STATUS_FAILED),
	BLOCKED("Blocked", "synapse.status.testrun.blocked", StatusLozenge.RUN_STATUS_BLOCKED),
	NOT_TESTED("Not Tested", "synapse.status.testrun.not.tested", StatusLozenge.RUN_STATUS_NOTTESTED),
	NOT_APPLICABLE("NA", "synapse.status.testrun.na", StatusLozenge.RUN_STATUS_NA);

	private String name;
	private String key;
	private StatusLozenge lozenge;

	private TestRunStatusEnum(String name, String key, StatusLozenge lozenge) {
		this.name = name;
		this.key = key;
		this.lozenge = lozenge;
	}

	public String getName() {
		return this.name;
	}

	public String getKey() {
		return this.key;
	}

	public StatusLozenge getLozenge() {
		return this.lozenge;
	}

	/**
	 * Matches the stored name, ignoring case; null for a null or unknown status.
	 */
	public static TestRunStatusEnum getEnum(String status) {
		for (TestRunStatusEnum value : values()) {
			if (value.getName().equalsIgnoreCase(status)) {
				return value;
			}
		}
		return null;
	}
}
