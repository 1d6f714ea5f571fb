package com.atlassian.jira.project;

/** Stand-in for the host's ProjectManager (the issue-tracker host is served by no registry). */
public interface ProjectManager {
}
