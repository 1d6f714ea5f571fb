package com.atlassian.core.cron;

/** Stand-in for the host's CronEditorBean (the issue-tracker host is served by no registry). */
public class CronEditorBean {
}
