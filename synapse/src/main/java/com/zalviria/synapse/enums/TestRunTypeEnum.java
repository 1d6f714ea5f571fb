package com.zalviria.synapse.enums;

/**
 * Type of a test case or run, stored as an integer: MANUAL is the entities' default 0.
 */
public enum TestRunTypeEnum {
	MANUAL(0),
	AUTOMATION(1);

	private Integer value;

	private TestRunTypeEnum(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return this.value;
	}

	/**
	 * Returns null for a null or unknown value.
	 */
	public static TestRunTypeEnum getTestRunEnum(Integer value) {
		for (TestRunTypeEnum type : values()) {
			if (type.getValue().equals(value)) {
				return type;
			}
		}
		return null;
	}
}
