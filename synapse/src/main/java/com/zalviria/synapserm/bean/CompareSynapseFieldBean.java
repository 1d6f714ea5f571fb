/*
 * Carries the comparison of one field between two versions: HTML for the left and right versions,
 * a merged compared HTML, the field name and a changed flag. It computes nothing itself; a caller
 * fills it through the setters, and unset strings read back as null while the flag reads false.
 */
package com.zalviria.synapserm.bean;

public class CompareSynapseFieldBean {
	private String leftVersionHtml;
	private String rightVersionHtml;
	private String comparedHtml;
	private String fieldName;
	private boolean valueChanged;
	
	public String getLeftVersionHtml() {
		return leftVersionHtml;
	}
	public void setLeftVersionHtml(String leftVersionHtml) {
		this.leftVersionHtml = leftVersionHtml;
	}
	public String getRightVersionHtml() {
		return rightVersionHtml;
	}
	public void setRightVersionHtml(String rightVersionHtml) {
		this.rightVersionHtml = rightVersionHtml;
	}
	public String getComparedHtml() {
		return comparedHtml;
	}
	public void setComparedHtml(String comparedHtml) {
		this.comparedHtml = comparedHtml;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public boolean isValueChanged() {
		return valueChanged;
	}
	public void setValueChanged(boolean valueChanged) {
		this.valueChanged = valueChanged;
	}
}
