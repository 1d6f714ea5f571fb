package com.atlassian.jira.component;

/** Stand-in for the host's ComponentAccessor (the issue-tracker host is served by no registry). */
public class ComponentAccessor {
}
