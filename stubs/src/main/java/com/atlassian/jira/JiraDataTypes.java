package com.atlassian.jira;

/** Stand-in for the host's JiraDataTypes (the issue-tracker host is served by no registry). */
public class JiraDataTypes {
}
