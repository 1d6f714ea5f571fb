package com.atlassian.jira.util.http;

/** Stand-in for the host's JiraUrl (the issue-tracker host is served by no registry). */
public class JiraUrl {
}
