package com.atlassian.jira.permission;

/** Stand-in for the host's ProjectPermissions (the issue-tracker host is served by no registry). */
public class ProjectPermissions {
}
