package com.atlassian.jira.security;

/** Stand-in for the host's Permissions (the issue-tracker host is served by no registry): the old numeric permission ids. */
public class Permissions {

	public static final int ADMINISTER = 0;
	public static final int BROWSE = 10;
	public static final int CREATE_ISSUE = 11;
	public static final int EDIT_ISSUE = 12;
	public static final int ASSIGN_ISSUE = 13;
	public static final int ASSIGNABLE_USER = 17;

	private Permissions() {
	}
}
