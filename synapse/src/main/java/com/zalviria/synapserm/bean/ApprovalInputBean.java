package com.zalviria.synapserm.bean;

/**
 * Values for a new approval of a baseline item.
 */
public class ApprovalInputBean {

	private Integer itemId;

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}
}
