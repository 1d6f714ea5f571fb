package com.atlassian.jira.propertyset;

/** Stand-in for the host's JiraPropertySetFactory (the issue-tracker host is served by no registry). */
public interface JiraPropertySetFactory {
}
