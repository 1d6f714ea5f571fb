/*
 * Plain holder: the three references are boxed Integer ids that stay null until set, and the
 * setters store them without checks.
 */
package com.zalviria.synapserm.bean;

/**
 * Values for a baseline item: the ids of its baseline, version and approval.
 */
public class BaselineItemInputBean {

	private Integer id;

	private Integer baseline;

	private Integer version;

	private Integer approval;

	/**
	 * Primitive, so it reads false until set to true.
	 */
	private boolean active;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getBaseline() {
		return baseline;
	}

	public void setBaseline(Integer baseline) {
		this.baseline = baseline;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Integer getApproval() {
		return approval;
	}

	public void setApproval(Integer approval) {
		this.approval = approval;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
