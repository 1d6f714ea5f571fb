package com.atlassian.jira.web.component;

/** Stand-in for the host's IssueConstantWebComponent (the issue-tracker host is served by no registry). */
public class IssueConstantWebComponent {
}
