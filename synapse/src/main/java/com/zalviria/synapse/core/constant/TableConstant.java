/*
 * Holds database column names for ActiveObjects inserts and query strings;
 * DefaultColumnConfigManager builds its queries from FILTER_USER, FILTER_MODULE_NAME and
 * FILTER_DEFAULT, so changing a value changes the column those queries address.
 */
package com.zalviria.synapse.core.constant;

public class TableConstant {
	public static final String FILTER_USER = "USER";
	public static final String FILTER_USER_ID = "USER_ID";
	public static final String FILTER_PROJECT_ID = "PROJECT_ID";
	public static final String FILTER_MODULE_NAME = "MODULE_NAME";
	public static final String FILTER_TYPE = "FILTER_TYPE";
	public static final String FILTER_NAME = "FILTER_NAME";
	public static final String FILTER_QUERY = "FILTER_QUERY";
	public static final String FILTER_DEFAULT = "DEFAULT";
	public static final String FILTER_CATEGORY = "FILTER_CATEGORY";
	
}
