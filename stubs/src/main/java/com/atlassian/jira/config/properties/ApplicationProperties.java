package com.atlassian.jira.config.properties;

/** Stand-in for the host's ApplicationProperties (the issue-tracker host is served by no registry). */
public interface ApplicationProperties {
}
