package com.atlassian.jira.user.util;

/** Stand-in for the host's UserManager (the issue-tracker host is served by no registry). */
public interface UserManager {
}
