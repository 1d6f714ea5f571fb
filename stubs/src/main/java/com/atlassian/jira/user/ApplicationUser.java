package com.atlassian.jira.user;

/** Stand-in for the host's ApplicationUser (the issue-tracker host is served by no registry). */
public interface ApplicationUser {

	Long getId();

	/** The user's stable key. */
	String getKey();

	String getUsername();

	/** Same as {@link #getUsername()}. */
	String getName();

	String getDisplayName();

	String getEmailAddress();
}
