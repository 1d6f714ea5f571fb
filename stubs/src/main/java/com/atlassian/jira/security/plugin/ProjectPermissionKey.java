package com.atlassian.jira.security.plugin;

/** Stand-in for the host's ProjectPermissionKey (the issue-tracker host is served by no registry). */
public class ProjectPermissionKey {
}
