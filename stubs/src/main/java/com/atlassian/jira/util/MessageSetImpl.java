package com.atlassian.jira.util;

/** Stand-in for the host's MessageSetImpl (the issue-tracker host is served by no registry). */
public class MessageSetImpl {
}
