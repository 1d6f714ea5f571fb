/*
 * Three casing options, with no values or behavior attached.
 */
package com.zalviria.synapse.util.cron.cronparser;

public enum CasingTypeEnum {

	Title,
	Sentence,
	LowerCase
	
}
