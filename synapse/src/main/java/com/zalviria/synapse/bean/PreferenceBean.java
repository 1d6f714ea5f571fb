/*
 * Holder of one preference update: a user name, a module, the fields to keep and the fields to
 * drop. Both lists start null, and they are stored and returned as the same list objects, with no
 * copying.
 */
package com.zalviria.synapse.bean;

import java.util.List;

/**
 * The fields a user (or "Application") chose for a module, and the fields to drop.
 */
public class PreferenceBean {

	private String userName;
	private String module;
	private List<String> fields;
	private List<String> fieldsToRemove;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public List<String> getFieldsToRemove() {
		return fieldsToRemove;
	}

	public void setFieldsToRemove(List<String> fieldsToRemove) {
		this.fieldsToRemove = fieldsToRemove;
	}
}
