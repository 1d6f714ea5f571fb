package com.zalviria.synapserm.bean;

/**
 * One ORDER BY term: key is the column name, order is ASC or DESC.
 */
public class OrderBean {

	private String key;

	private String order;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}
}
