package com.atlassian.core.cron.generator;

/** Stand-in for the host's CronExpressionGenerator (the issue-tracker host is served by no registry). */
public class CronExpressionGenerator {
}
