package com.zalviria.synapse.util.cron.cronparser;

/**
 * Selects which portion of the expression a generated description covers.
 */
public enum DescriptionTypeEnum {

	/**
	 * Generates a description for the whole expression rather than one portion.
	 */
	FULL,
	
	/**
	 * Generates a description only for the Time portion of the expression
	 */
	TIMEOFDAY,
	
	/**
	 * Generates a description for the Seconds portion of the expression
	 */
	SECONDS,
	
	/**
	 * Generates a description for the Minutes portion of the expression
	 */
	MINUTES,
	
	/**
	 * Generates a description for the Hours portion of the expression
	 */
	HOURS,
	
	/**
	 * Generates a description for the Day of Week portion of the expression
	 */
	DAYOFWEEK,
	
	/**
	 * Generates a description for the Month portion of the expression
	 */
	MONTH,
	
	/**
	 * Generates a description for the Day of Month portion of the expression
	 */
	DAYOFMONTH,
	
	/**
	 * Generates a description for the Year portion of the expression
	 */
	YEAR
}
