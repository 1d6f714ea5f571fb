package com.zalviria.synapse.enums;

/**
 * Scope code stored in a test parameter's SCOPE column: 0 for the project, 1 for a test case.
 */
public enum TestParamScopeEnum {
	PROJECT_LEVEL(0),
	TEST_CASE_LEVEL(1);

	private Integer scope;

	private TestParamScopeEnum(Integer scope) {
		this.scope = scope;
	}

	public Integer getScope() {
		return this.scope;
	}
}
