package com.atlassian.jira.config.properties;

/** Stand-in for the host's APKeys (the issue-tracker host is served by no registry): keys of the application properties. */
public final class APKeys {

	public static final String JIRA_BASEURL = "jira.baseurl";

	private APKeys() {
	}
}
