package com.atlassian.jira.plugin.webfragment.contextproviders;

/** Stand-in for the host's AbstractJiraContextProvider (the issue-tracker host is served by no registry). */
public abstract class AbstractJiraContextProvider {
}
