package com.atlassian.jira.datetime;

/** Stand-in for the host's DateTimeFormatter (the issue-tracker host is served by no registry). */
public interface DateTimeFormatter {
}
