package com.atlassian.jira.exception;

/** Stand-in for the host's DataAccessException (the issue-tracker host is served by no registry). */
public class DataAccessException extends RuntimeException {
    public DataAccessException() {
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
