package com.zalviria.synapse.enums;

/**
 * MEMBER_TYPE of a suite member: 0 when MEMBER_ID is a test case, 1 when it is a nested suite.
 */
public enum TestSuiteMemberTypeEnum {
	TESTCASE(0),
	TESTSUITE(1);

	private Integer value;

	private TestSuiteMemberTypeEnum(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return this.value;
	}

	/**
	 * Returns null for a null or unknown value.
	 */
	public static TestSuiteMemberTypeEnum getTestSuiteMemberTypeEnum(Integer value) {
		for (TestSuiteMemberTypeEnum type : values()) {
			if (type.getValue().equals(value)) {
				return type;
			}
		}
		return null;
	}
}
