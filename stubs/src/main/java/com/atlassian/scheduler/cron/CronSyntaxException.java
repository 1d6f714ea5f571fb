package com.atlassian.scheduler.cron;

/** Stand-in for the host's CronSyntaxException (the issue-tracker host is served by no registry). */
public class CronSyntaxException extends RuntimeException {
    public CronSyntaxException() {
    }

    public CronSyntaxException(String message) {
        super(message);
    }

    public CronSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }

    public CronSyntaxException(Throwable cause) {
        super(cause);
    }
}
