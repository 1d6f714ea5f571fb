package com.atlassian.jira.security.roles;

/** Stand-in for the host's ProjectRole (the issue-tracker host is served by no registry). */
public interface ProjectRole {

	Long getId();

	String getName();
}
