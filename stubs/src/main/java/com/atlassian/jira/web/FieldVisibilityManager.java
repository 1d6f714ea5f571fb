package com.atlassian.jira.web;

/** Stand-in for the host's FieldVisibilityManager (the issue-tracker host is served by no registry). */
public interface FieldVisibilityManager {
}
