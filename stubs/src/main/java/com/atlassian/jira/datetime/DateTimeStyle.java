package com.atlassian.jira.datetime;

/** Stand-in for the host's DateTimeStyle (the issue-tracker host is served by no registry). */
public enum DateTimeStyle {
    /** Date and time, e.g. 01/May/24 10:30 AM. */
    COMPLETE,
    /** Date only, e.g. 01/May/24. */
    DATE,
    /** The date-time picker's format, e.g. 01/May/24 10:30 AM. */
    DATE_TIME_PICKER,
    /** yyyy-MM-dd */
    ISO_8601_DATE,
    /** yyyy-MM-dd'T'HH:mmZ */
    ISO_8601_DATE_TIME
}
