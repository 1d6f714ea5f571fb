package com.atlassian.scheduler.caesium.cron.rule;

/** Stand-in for the host's CronExpression (the issue-tracker host is served by no registry). */
public interface CronExpression {
}
