package com.atlassian.jira.datetime;

/** Stand-in for the host's DateTimeFormatterFactory (the issue-tracker host is served by no registry). */
public interface DateTimeFormatterFactory {
    DateTimeFormatter formatter();
}
