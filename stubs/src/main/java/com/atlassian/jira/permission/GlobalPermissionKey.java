package com.atlassian.jira.permission;

/** Stand-in for the host's GlobalPermissionKey (the issue-tracker host is served by no registry). */
public class GlobalPermissionKey {
}
