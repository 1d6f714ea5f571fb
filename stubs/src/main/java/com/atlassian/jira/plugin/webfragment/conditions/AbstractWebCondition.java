package com.atlassian.jira.plugin.webfragment.conditions;

/** Stand-in for the host's AbstractWebCondition (the issue-tracker host is served by no registry). */
public abstract class AbstractWebCondition {
}
