package com.atlassian.jira.config.properties;

/** Stand-in for the host's ApplicationProperties (the issue-tracker host is served by no registry). */
public interface ApplicationProperties {

	/** The stored value of the key, or null. */
	String getString(String key);

	/** The stored value of the key, else the host's default for it. */
	String getDefaultBackedString(String key);

	void setString(String key, String value);
}
