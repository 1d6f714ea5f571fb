package com.atlassian.jira.datetime;

/** Stand-in for the host's DateTimeStyle (the issue-tracker host is served by no registry). */
public class DateTimeStyle {
}
