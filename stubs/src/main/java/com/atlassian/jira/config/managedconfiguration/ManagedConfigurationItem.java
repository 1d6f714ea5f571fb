package com.atlassian.jira.config.managedconfiguration;

/** Stand-in for the host's ManagedConfigurationItem (the issue-tracker host is served by no registry). */
public interface ManagedConfigurationItem {
}
