package com.zalviria.synapse.enums;

/**
 * Execution state of an automation run step or build, stored as an integer (READY is the
 * entities' default 0).
 */
public enum AutomationRunStepEnum {
	READY(0),
	RUNNING(1),
	FINISHED(2),
	ERRORED(3);

	private Integer value;

	private AutomationRunStepEnum(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return this.value;
	}
}
