package com.zalviria.synapse.bean;

/**
 * One configuration entry to store: key, value and the kind of value (ISSUE_TYPE, PROJECT...).
 */
public class ConfigMapInputBean {

	private String key;
	private String value;
	private String type;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
