/*
 * Holder of one stored display preference row: its own id, the id of the custom display it belongs
 * to, its sequence position, and the field id and name. The ids and the sequence are primitives
 * that read 0 until set.
 */
package com.zalviria.synapse.bean;

/**
 * A field shown by preference: field holds the field id, fieldName its display name.
 */
public class CustomDisplayPrefBean {

	private int id;
	private int customDisplayId;
	private int sequence;
	private String field;
	private String fieldName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCustomDisplayId() {
		return customDisplayId;
	}

	public void setCustomDisplayId(int customDisplayId) {
		this.customDisplayId = customDisplayId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
