package com.atlassian.jira.exception;

/** Stand-in for the host's RemoveException (the issue-tracker host is served by no registry). */
public class RemoveException extends RuntimeException {
    public RemoveException() {
    }

    public RemoveException(String message) {
        super(message);
    }

    public RemoveException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoveException(Throwable cause) {
        super(cause);
    }
}
