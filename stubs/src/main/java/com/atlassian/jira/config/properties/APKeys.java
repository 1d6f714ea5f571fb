package com.atlassian.jira.config.properties;

/** Stand-in for the host's APKeys (the issue-tracker host is served by no registry). */
public class APKeys {
}
