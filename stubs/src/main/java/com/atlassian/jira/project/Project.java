package com.atlassian.jira.project;

/** Stand-in for the host's Project (the issue-tracker host is served by no registry). */
public interface Project {
}
