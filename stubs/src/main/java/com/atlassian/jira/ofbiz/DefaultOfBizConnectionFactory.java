package com.atlassian.jira.ofbiz;

/** Stand-in for the host's DefaultOfBizConnectionFactory (the issue-tracker host is served by no registry). */
public class DefaultOfBizConnectionFactory {
}
