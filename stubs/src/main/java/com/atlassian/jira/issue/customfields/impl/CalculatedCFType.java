package com.atlassian.jira.issue.customfields.impl;

/** Stand-in for the host's CalculatedCFType (the issue-tracker host is served by no registry). */
public abstract class CalculatedCFType<T, S> {
}
