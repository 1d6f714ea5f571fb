package com.atlassian.jira.plugin.profile;

/** Stand-in for the host's UserFormatManager (the issue-tracker host is served by no registry). */
public interface UserFormatManager {
}
