package com.atlassian.jira.issue.customfields.impl;

/** Stand-in for the host's DateTimeCFType (the issue-tracker host is served by no registry). */
public interface DateTimeCFType {
}
