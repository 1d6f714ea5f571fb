package com.zalviria.synapse.enums;

/**
 * STATE of a test suite: ENABLED is stored as 1 and DISABLED as 0.
 */
public enum TestSuiteStateEnum {
	ENABLED(1),
	DISABLED(0);

	private Integer value;

	private TestSuiteStateEnum(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return this.value;
	}

	/**
	 * Only 0 maps to DISABLED; every other value maps to ENABLED.
	 */
	public static TestSuiteStateEnum getTestSuiteEnum(Integer value) {
		if (value == 0) {
			return DISABLED;
		}
		return ENABLED;
	}
}
