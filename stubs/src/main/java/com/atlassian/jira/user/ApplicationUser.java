package com.atlassian.jira.user;

/** Stand-in for the host's ApplicationUser (the issue-tracker host is served by no registry). */
public interface ApplicationUser {
}
