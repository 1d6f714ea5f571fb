/*
 * Holds the comparison of one Jira field for display: the field name, HTML for the left and right
 * views, a combined compared HTML and a flag for whether the value changed. All members are plain
 * accessors with no checks, so the strings read null and the flag reads false until they are set.
 */
package com.zalviria.synapserm.bean;

public class CompareJiraFieldBean {
	private String fieldName;
	private String leftViewHtml;
	private String rightViewHtml;
	private String comparedViewHtml;
	private boolean valueChanged;
	
	public String getLeftViewHtml() {
		return leftViewHtml;
	}
	public void setLeftViewHtml(String leftViewHtml) {
		this.leftViewHtml = leftViewHtml;
	}
	public String getRightViewHtml() {
		return rightViewHtml;
	}
	public void setRightViewHtml(String rightViewHtml) {
		this.rightViewHtml = rightViewHtml;
	}
	
	public boolean isValueChanged() {
		return valueChanged;
	}
	public void setValueChanged(boolean valueChanged) {
		this.valueChanged = valueChanged;
	}
	public String getComparedViewHtml() {
		return comparedViewHtml;
	}
	public void setComparedViewHtml(String comparedViewHtml) {
		this.comparedViewHtml = comparedViewHtml;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
