/*
 * Holds a shared string constant used as a failure response value.
 */
package com.zalviria.synapse.core.constant;

public class PluginConstant {

	public static final String REST_FAILED_RESPONSE = "failed";
}
