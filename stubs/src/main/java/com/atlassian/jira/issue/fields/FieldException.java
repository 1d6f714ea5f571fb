package com.atlassian.jira.issue.fields;

/** Stand-in for the host's FieldException (the issue-tracker host is served by no registry). */
public class FieldException extends RuntimeException {
    public FieldException() {
    }

    public FieldException(String message) {
        super(message);
    }

    public FieldException(String message, Throwable cause) {
        super(message, cause);
    }

    public FieldException(Throwable cause) {
        super(cause);
    }
}
