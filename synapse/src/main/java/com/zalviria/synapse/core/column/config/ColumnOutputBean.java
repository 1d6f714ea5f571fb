package com.zalviria.synapse.core.column.config;

import com.zalviria.synapse.core.ao.Column;

/**
 * Read view over a stored Column. The header name and the disabled (locked) flag are display
 * state set by the caller, not stored.
 */
public class ColumnOutputBean {

	private Column column;

	/**
	 * Header text, resolved from the field by ColumnConfigOutputBean.getHeaders.
	 */
	private String name;

	/**
	 * A locked column: shown in the popup but cannot be unselected.
	 */
	private boolean disabled;

	public ColumnOutputBean(Column column) {
		this.column = column;
	}

	public Integer getId() {
		return column.getID();
	}

	public String getFieldId() {
		return column.getFieldId();
	}

	public String getFieldName() {
		return column.getFieldName();
	}

	public Integer getOrder() {
		return column.getOrder();
	}

	public String getType() {
		return column.getType();
	}

	public String getStyle() {
		return column.getStyle();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
