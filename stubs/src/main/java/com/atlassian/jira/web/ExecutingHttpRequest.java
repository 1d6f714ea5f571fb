package com.atlassian.jira.web;

/** Stand-in for the host's ExecutingHttpRequest (the issue-tracker host is served by no registry). */
public class ExecutingHttpRequest {
}
