package com.atlassian.scheduler.caesium.cron.rule;

/** Stand-in for the host's DateTimeTemplate (the issue-tracker host is served by no registry). */
public class DateTimeTemplate {
}
