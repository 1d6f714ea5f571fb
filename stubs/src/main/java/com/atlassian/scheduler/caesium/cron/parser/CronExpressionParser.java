package com.atlassian.scheduler.caesium.cron.parser;

/** Stand-in for the host's CronExpressionParser (the issue-tracker host is served by no registry). */
public class CronExpressionParser {
}
