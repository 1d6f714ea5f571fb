package com.atlassian.jira.security.plugin;

/** Stand-in for the host's ProjectPermissionKey (the issue-tracker host is served by no registry): a project permission by its key. */
public final class ProjectPermissionKey {

	private final String key;

	public ProjectPermissionKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key");
		}
		this.key = key;
	}

	public String permissionKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProjectPermissionKey && key.equals(((ProjectPermissionKey) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
