package com.atlassian.jira.web.action;

/** Stand-in for the host's JiraWebActionSupport (the issue-tracker host is served by no registry). */
public abstract class JiraWebActionSupport {
}
