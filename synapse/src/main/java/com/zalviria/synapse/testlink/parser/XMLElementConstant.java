/*
 * String constants naming the XML elements and attributes of exported test suites: suite and case
 * tags, test case fields, steps with their actions and expected results, and custom field
 * name/value pairs.
 */
package com.zalviria.synapse.testlink.parser;

public interface XMLElementConstant {

	/**
	 * Interface fields are implicitly static and final, so each of these is a compile-time
	 * constant.
	 */
	public String ELEM_TESTSUITE = "testsuite";
	public String ELEM_TESTCASE = "testcase";
	public String ATTR_NAME = "name";
	public String ATTR_INTERNAL_ID = "internalid";
	//Test case elements
	public String ELEM_EXTERNAL_ID = "externalid";
	public String ELEM_VERSION = "version";
	public String ELEM_SUMMARY = "summary";
	public String ELEM_PRE_CONDITIONS = "preconditions";
	public String ELEM_EXECUTION_TYPE = "execution_type";
	public String ELEM_IMPORTANCE = "importance";
	//Steps and results elements
	public String ELEM_STEP  = "step";
	public String ELEM_STEP_NUMBER = "step_number";
	public String ELEM_ACTIONS = "actions";
	public String ELEM_EXPECTED_RESULTS = "expectedresults";
	//Other elements
	public String ELEM_ESTD_EXEC_DURATION = "estimated_exec_duration";
	public String ELEM_STATUS = "status";
	public String ELEM_CUSTOMFIELD = "custom_field";
	public String ELEM_NAME = "name";
	public String ELEM_VALUE = "value";
	
}
