package com.atlassian.jira.permission;

/** Stand-in for the host's GlobalPermissionKey (the issue-tracker host is served by no registry): a global permission by its key. */
public final class GlobalPermissionKey {

	public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");
	public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");
	public static final GlobalPermissionKey USE = new GlobalPermissionKey("USE");

	private final String key;

	private GlobalPermissionKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GlobalPermissionKey && key.equals(((GlobalPermissionKey) o).key);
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
