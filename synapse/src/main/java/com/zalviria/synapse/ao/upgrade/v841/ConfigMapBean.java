/*
 * Plain holder of one configuration row's id, key, value and type, with no checks in any setter.
 * ID is a primitive, so it reads 0 until set.
 */
package com.zalviria.synapse.ao.upgrade.v841;

/**
 * Copy of a ConfigMap row.
 */
public class ConfigMapBean {

	private int ID;
	private String key;
	private String value;
	private String type;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		this.ID = iD;
	}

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
