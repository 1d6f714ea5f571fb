package com.atlassian.jira.config;

/** Stand-in for the host's ConstantsManager (the issue-tracker host is served by no registry). */
public class ConstantsManager {
}
