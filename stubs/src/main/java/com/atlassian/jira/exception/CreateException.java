package com.atlassian.jira.exception;

/** Stand-in for the host's CreateException (the issue-tracker host is served by no registry). */
public class CreateException extends RuntimeException {
    public CreateException() {
    }

    public CreateException(String message) {
        super(message);
    }

    public CreateException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateException(Throwable cause) {
        super(cause);
    }
}
