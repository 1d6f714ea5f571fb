package com.atlassian.jira.security;

/** Stand-in for the host's Permissions (the issue-tracker host is served by no registry). */
public class Permissions {
}
