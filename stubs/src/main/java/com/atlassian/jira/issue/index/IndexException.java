package com.atlassian.jira.issue.index;

/** Stand-in for the host's IndexException (the issue-tracker host is served by no registry). */
public class IndexException extends RuntimeException {
    public IndexException() {
    }

    public IndexException(String message) {
        super(message);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }

    public IndexException(Throwable cause) {
        super(cause);
    }
}
