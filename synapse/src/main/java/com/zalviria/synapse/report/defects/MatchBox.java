package com.zalviria.synapse.report.defects;

/**
 * One value of a defect on a matrix axis: the axis name (key) and the defect's value on it.
 */
public class MatchBox {

	private String key;
	private Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
