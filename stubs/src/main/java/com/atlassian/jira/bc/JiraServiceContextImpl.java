package com.atlassian.jira.bc;

/** Stand-in for the host's JiraServiceContextImpl (the issue-tracker host is served by no registry). */
public class JiraServiceContextImpl {
}
