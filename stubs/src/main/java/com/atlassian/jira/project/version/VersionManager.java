package com.atlassian.jira.project.version;

/** Stand-in for the host's VersionManager (the issue-tracker host is served by no registry). */
public interface VersionManager {
}
