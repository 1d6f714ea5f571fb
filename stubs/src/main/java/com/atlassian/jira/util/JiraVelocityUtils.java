package com.atlassian.jira.util;

/** Stand-in for the host's JiraVelocityUtils (the issue-tracker host is served by no registry). */
public class JiraVelocityUtils {
}
