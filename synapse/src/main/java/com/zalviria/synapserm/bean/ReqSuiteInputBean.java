/*
 * Plain holder whose setters store values unchecked; the name, the project and both user ids stay
 * null until set.
 */
package com.zalviria.synapserm.bean;

/**
 * Values for a new requirement suite. The user fields are user ids.
 */
public class ReqSuiteInputBean {

	private String name;

	private Long projectId;

	/**
	 * Primitive, so a suite whose flag was never set reads as inactive (false).
	 */
	private boolean active;

	private Long createdUserId;

	private Long updatedUserId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Long getCreatedUserId() {
		return createdUserId;
	}

	public void setCreatedUserId(Long createdUserId) {
		this.createdUserId = createdUserId;
	}

	public Long getUpdatedUserId() {
		return updatedUserId;
	}

	public void setUpdatedUserId(Long updatedUserId) {
		this.updatedUserId = updatedUserId;
	}
}
