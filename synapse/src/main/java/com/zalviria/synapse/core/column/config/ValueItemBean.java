/*
 * Holds a field id with the value shown for it; both are set once in the constructor and may be
 * null.
 */
package com.zalviria.synapse.core.column.config;

public class ValueItemBean {

	private final String fieldId;
	
	private final Object value;

	public ValueItemBean(String fieldId, Object value) {
		this.fieldId = fieldId;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String getFieldId() {
		return fieldId;
	}
	
	
}
