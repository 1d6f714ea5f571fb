package com.atlassian.jira.plugin.webfragment.model;

/** Stand-in for the host's JiraHelper (the issue-tracker host is served by no registry). */
public interface JiraHelper {
}
