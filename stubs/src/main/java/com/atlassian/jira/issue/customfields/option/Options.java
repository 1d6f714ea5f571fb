package com.atlassian.jira.issue.customfields.option;

/** Stand-in for the host's Options (the issue-tracker host is served by no registry). */
public class Options {
}
