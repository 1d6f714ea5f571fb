package com.atlassian.jira.issue.search;

/** Stand-in for the host's SearchException (the issue-tracker host is served by no registry). */
public class SearchException extends RuntimeException {
    public SearchException() {
    }

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }
}
