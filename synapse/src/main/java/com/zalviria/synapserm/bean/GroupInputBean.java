package com.zalviria.synapserm.bean;

/**
 * Values for a new baseline group. Every field is null until set.
 */
public class GroupInputBean {

	private String groupName;

	private Long projectId;

	private Long userId;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
