/*
 * Holder of one permission-to-role flag. configured is a primitive, so it reads false until set,
 * and the permission and role keys start null.
 */
package com.zalviria.synapse.bean;

/**
 * Whether a permission key is granted to a role key.
 */
public class PermissionEntityInputBean {

	private String permission;
	private String role;
	private boolean configured;

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}
}
