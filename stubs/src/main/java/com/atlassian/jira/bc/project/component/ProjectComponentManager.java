package com.atlassian.jira.bc.project.component;

/** Stand-in for the host's ProjectComponentManager (the issue-tracker host is served by no registry). */
public interface ProjectComponentManager {
}
