package com.atlassian.jira.config.managedconfiguration;

/** Stand-in for the host's ManagedConfigurationItem (the issue-tracker host is served by no registry): a configuration item a plug-in locks. */
public interface ManagedConfigurationItem {

	/** The id of the locked item (a custom field id such as customfield_10000). */
	String getItemId();
}
