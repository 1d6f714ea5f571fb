/*
 * Holds the string names of database columns as constants, grouped by comments per table, plus a
 * few sequence and shared names, for other code to use when building or reading rows. Each field
 * is a static final String with a literal value, so Java inlines the text into every class that
 * reads it, and every user must be recompiled after a value changes. The same text often appears
 * under several prefixes, such as TC_ID, STATUS or TEST_RUN_ID. Each copy is separate, so renaming
 * a column means editing every constant that carries that text.
 */
package com.zalviria.synapse.constant;

public final class TableConstant {

    public static final String SEQUENCE = "SEQUENCE";
    
    public static final String SEQ_BALANCER = "SEQ_BALANCER";

    /**
     * TC_TC_ID, TS_TC_ID, TCRL_TC_ID, TPM_TC_ID and TRUN_TC_ID all hold TC_ID and compare equal as
     * strings, so the value alone does not show which table a name was taken from.
     */
    public static final String TC_TC_ID = "TC_ID";
    public static final String TC_TYPE = "TYPE";
    public static final String LATEST_STATUS = "LATEST_STATUS";
    public static final String PREVIOUS_STATUS = "PREVIOUS_STATUS";
    
    // Test step table columns
    public static final String TS_TESTCASE_DETAILS_ID = "TEST_CASE_DETAILS_ID";
    /**
     * Flagged deprecated, so each use draws a compiler warning; its text matches the other TC_ID
     * constants, while the test step group also lists TS_TESTCASE_DETAILS_ID.
     */
    @Deprecated
    public static final String TS_TC_ID="TC_ID";
    public static final String TS_STEP="STEP";
    public static final String TS_STEP_DATA="STEP_DATA";
    public static final String TS_EXPECTED_RESULT="EXPECTED_RESULT";
    
    // Requirement test case link table columns
    public static final String TCRL_TC_ID = "TC_ID";
    public static final String TCRL_REQ_ID = "REQ_ID";
    
    // Test plan mapping table columns
    public static final String TPM_TP_ID = "TP_ID";
    public static final String TPM_TC_ID = "TC_ID";
    public static final String TPM_TESTER_NAME = "TESTER_NAME";
    public static final String TPM_TESTER_ID = "TESTER_ID";
    
    // Cycle table columns
    public static final String TCYC_TP_ID = "TP_ID";
    public static final String TCYC_NAME = "NAME";   
    /**
     * STATUS is shared with TRUN_STATUS, TRS_STATUS, ARS_STATUS, JOB_RUN_INFO_STATUS and
     * TEST_RUN_ITERATION_STATUS; each is a separate literal.
     */
    public static final String TCYC_STATUS = "STATUS";   
    public static final String TCYC_ENVIRONMENT = "ENVIRONMENT";   
    public static final String TCYC_BUILD = "BUILD";   
    public static final String TCYC_START_TIME = "START_TIME";   
    public static final String TCYC_END_TIME = "END_TIME";   
    public static final String TCYC_PLANNED_START_TIME = "PLANNED_START_TIME";   
    public static final String TCYC_PLANNED_END_TIME = "PLANNED_END_TIME";   
    
    // Execution table columns
    public static final String TRUN_TCYC_ID = "TEST_CYCLE_ID";
    public static final String TRUN_TC_ID = "TC_ID";
    public static final String TRUN_EXECUTED_BY = "EXECUTED_BY";
    public static final String TRUN_EXECUTION_ON = "EXECUTION_ON";
    public static final String TRUN_SUMMARY = "SUMMARY";
    public static final String TRUN_STATUS = "STATUS";  
    /**
     * TRUN_TESTER maps to TESTER_NAME, the same text as TPM_TESTER_NAME, and TRUN_TESTER_ID
     * matches TPM_TESTER_ID.
     */
    public static final String TRUN_TESTER = "TESTER_NAME";    
    public static final String TRUN_TESTER_ID = "TESTER_ID";
    public static final String TRUN_DESCRIPTION = "DESCRIPTION";
    public static final String TRUN_TYPE = "TYPE";
    public static final String TRUN_COMMENT = "COMMENT";
    /**
     * Despite ORIG in the field name, the column text is just ESTIMATE.
     */
    public static final String TRUN_ORIG_ESTIMATE = "ESTIMATE";
    
    // Execution step table columns
    public static final String TRS_TR_ID = "TEST_RUN_ID";
    /**
     * The names from here through TEST_RUN_PARAM_VALUE have no TRS prefix: TEST_RUN_STEP_ID equals
     * TRB_TRS_ID and TRA_TRS_ID, PARAM_NAME equals TEST_PARAM_NAME, and the parameter value column
     * is plain VALUE.
     */
    public static final String TEST_RUN_ITERATION_ID = "TEST_RUN_ITERATION_ID";
    public static final String TEST_RUN_STEP_ID = "TEST_RUN_STEP_ID";
    public static final String TEST_RUN_PARAM_NAME = "PARAM_NAME";
    public static final String TEST_RUN_PARAM_VALUE = "VALUE";
    public static final String TRS_STEP="STEP";
    public static final String TRS_EXPECTED_RESULT="EXPECTED_RESULT";
    public static final String TRS_STEP_DATA="STEP_DATA";
    public static final String TRS_STATUS="STATUS";
    public static final String TRS_ACTUAL_RESULT="ACTUAL_RESULT";

    // Execution history table columns
    public static final String TRH_TR_ID = "TEST_RUN_ID";
    public static final String TRH_ACTIVITY_TYPE = "ACTIVITY_TYPE";
    public static final String TRH_ACTIVITY = "ACTIVITY";
    public static final String TRH_REMARKS = "REMARKS";
    public static final String TRH_EXECUTOR_NAME = "EXECUTOR_NAME";
    public static final String TRH_EXECUTOR_ID = "EXECUTOR_ID";    
    public static final String TRH_EXECUTION_TIME = "EXECUTION_TIME";
    
    // Bug table columns
    public static final String TRB_TR_ID = "TEST_RUN_ID";
    public static final String TRB_TRS_ID = "TEST_RUN_STEP_ID";
    public static final String TRB_BUG_ID = "BUG_ID";
    
    // Suite table columns
    public static final String TSU_NAME = "NAME";
    public static final String TSU_PRJ_ID = "PROJECT_ID";
    public static final String TSU_STATE = "STATE";
    
    // Suite label table columns
    public static final String TSUL_TSU_ID = "TEST_SUITE_ID";
    public static final String TSUL_LABEL = "LABEL";
    
    // Suite Member table columns
    public static final String TSUM_TSU_ID = "TEST_SUITE_ID";
    public static final String TSUM_MEMBER_ID = "MEMBER_ID";
    public static final String TSUM_MEMBER_TYPE = "MEMBER_TYPE";
    
    // Requirement linking table columns
    public static final String RL_PARENT_REQ1 = "PARENT_REQ";
    public static final String RL_PARENT_REQ = "PARENT_REQ";
    public static final String RL_CHILD_REQ = "CHILD_REQ";
	
    // Configuration table columns
    public static final String CONFIG_KEY = "KEY";
	/**
	 * CONFIG_VALUE shares the text VALUE with TEST_RUN_PARAM_VALUE and the generic VALUE constant,
	 * and CONFIG_TYPE shares TYPE with TC_TYPE, TRUN_TYPE and TEST_RUN_ITERATION_TYPE.
	 */
	public static final String CONFIG_VALUE = "VALUE";
	public static final String CONFIG_TYPE = "TYPE";
	
	// Test run attachment table columns
	public static final String TRA_TR_ID = "TEST_RUN_ID";
	public static final String TRA_TRS_ID = "TEST_RUN_STEP_ID";
	public static final String TRA_FILE_NAME = "FILE_NAME";
	public static final String TRA_MIME_TYPE = "MIME_TYPE";
	
	// Permission table columns
	public static final String PERM_PERMISSION = "PERMISSION";
	public static final String PERM_ROLE = "ROLE";
	public static final String PERM_CONFIGURED = "CONFIGURED";
	
	// Automation application table columns
	public static final String AA_APP_TYPE = "APP_TYPE";
	public static final String AA_APP_NAME = "APP_NAME";
	public static final String AA_BASE_URL = "BASE_URL";
	public static final String AA_USER_NAME = "USER_NAME";
	public static final String AA_USER_ID = "USER_ID";
	public static final String AA_PASSWORD = "PASSWORD";
	
	// Automate step table columns
	public static final String AS_TESTCASE_DETAILS_ID = "TEST_CASE_DETAILS_ID";
    public static final String AS_AUTOMATION_APP_ID = "AUTOMATION_APP_ID";
	public static final String AS_TRIGGER_KEY = "TRIGGER_KEY";
	
	// Automation result step table columns
	public static final String ARS_TR_ID = "TEST_RUN_ID";
    public static final String ARS_AUTOMATION_APP_ID = "AUTOMATION_APP_ID";
	public static final String ARS_TRIGGER_KEY = "TRIGGER_KEY";
	public static final String ARS_CALLBACK_URL = "CALLBACK_URL";
	public static final String ARS_EXECUTION_STATE = "EXECUTION_STATE";
	public static final String ARS_STATUS = "STATUS";
	
	// Subscription table columns
	public static final String SUBSCRIPTION_NAME = "NAME";
    public static final String SUBSCRIPTION_USER = "USER";
    public static final String SUBSCRIPTION_USER_ID = "USER_ID";
    public static final String SUBSCRIPTION_CATEGORY = "CATEGORY";
	public static final String SUBSCRIPTION_FILTER_ID = "FILTER_ID";
    /**
     * The field says CRON, but the column text is CRON_EXPRESSION.
     */
    public static final String SUBSCRIPTION_CRON = "CRON_EXPRESSION";
    public static final String SUBSCRIPTION_RECIPIENTS = "RECIPIENTS";
    public static final String SUBSCRIPTION_ACTIVE = "ACTIVE";
    
    // Job run info table columns
    public static final String JOB_RUN_INFO_SUBSCRIPTION_ID = "SUBSCRIPTION_ID";
    public static final String JOB_RUN_INFO_EXECUTION_TIME = "EXECUTION_TIME";
    public static final String JOB_RUN_INFO_STATUS = "STATUS";
    
    /**
     * NAME has no table prefix and equals TCYC_NAME, TSU_NAME and SUBSCRIPTION_NAME.
     */
    public static final String NAME = "NAME";
    
    // Test parameter
    public static final String TEST_PARAM_SCOPE = "SCOPE";
    public static final String TEST_PARAM_SCOPE_REF_ID = "SCOPE_REF_ID";
    
    // Test step parameter
    public static final String TEST_STEP_PARAM_ID = "TEST_STEP_PARAM_ID";
    public static final String TEST_PARAM_ID = "TEST_PARAM_ID";
    public static final String TEST_STEP_PARAM_REF = "PARAM_REF";
    /**
     * VALUE and PARAM_VALUE are different column names; only VALUE matches TEST_RUN_PARAM_VALUE
     * and CONFIG_VALUE.
     */
    public static final String VALUE = "VALUE";
    public static final String PARAM_VALUE = "PARAM_VALUE";
    public static final String TEST_PARAM_VALUE_ID = "TEST_PARAM_VALUE_ID";
    public static final String TEST_STEP_ID = "TEST_STEP_ID";
    
    // Test case iteration
    public static final String TEST_CASE_ITERATION_TEST_CASE = "TEST_CASE";
    public static final String TEST_ITERATION_ID = "TEST_ITERATION_ID";
    public static final String TEST_ITERATION_ORDER_NUMBER = "ORDER_NUMBER";
    public static final String TEST_ITERATION_REF_ID = "TEST_ITERATION_REF_ID";
    
    // Test run iteration
    public static final String TEST_RUN_ID = "TEST_RUN_ID";
    public static final String TEST_RUN_ITERATION_TYPE = "TYPE";
    public static final String TEST_RUN_ITERATION_STATUS = "STATUS";
    
    // Test parameter
    public static final String TEST_PARAM_NAME = "PARAM_NAME";

    /**
     * The private constructor together with the final class allows no instances or subclasses, so
     * every member is reached statically through TableConstant.
     */
    private TableConstant() {
    }
}
