package com.atlassian.scheduler.caesium.cron.rule;

/** Stand-in for the host's CronExpression (the issue-tracker host is served by no registry): a parsed cron expression. */
public interface CronExpression {

	/** Whether the moment is one the expression fires at. */
	boolean matches(DateTimeTemplate dateTime);
}
