package com.atlassian.jira.security.roles;

/** Stand-in for the host's ProjectRoleManager (the issue-tracker host is served by no registry). */
public interface ProjectRoleManager {
}
