package com.atlassian.jira.issue.customfields.impl;

/** Stand-in for the host's FieldValidationException (the issue-tracker host is served by no registry). */
public class FieldValidationException extends RuntimeException {
    public FieldValidationException() {
    }

    public FieldValidationException(String message) {
        super(message);
    }

    public FieldValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FieldValidationException(Throwable cause) {
        super(cause);
    }
}
