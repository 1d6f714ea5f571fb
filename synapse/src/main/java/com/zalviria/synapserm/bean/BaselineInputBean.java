/*
 * Plain holder: each setter stores its argument unchanged and each getter returns it, with no
 * checks or defaults applied.
 */
package com.zalviria.synapserm.bean;

/**
 * Values for a new or edited baseline. groupId is the id of the baseline's group; the user fields are user ids.
 */
public class BaselineInputBean {

	/**
	 * Boxed, so a bean whose id was never set returns null here.
	 */
	private Integer id;

	private String name;

	private String description;

	private Long project;

	private Integer groupId;

	/**
	 * Primitive, so an unset flag reads as false rather than null, unlike every other field in
	 * this bean.
	 */
	private boolean active;

	/**
	 * The two user fields are separate Long ids; nothing here copies one into the other.
	 */
	private Long createdUser;

	private Long updatedUser;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getProject() {
		return project;
	}

	public void setProject(Long project) {
		this.project = project;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Long getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(Long createdUser) {
		this.createdUser = createdUser;
	}

	public Long getUpdatedUser() {
		return updatedUser;
	}

	public void setUpdatedUser(Long updatedUser) {
		this.updatedUser = updatedUser;
	}
}
