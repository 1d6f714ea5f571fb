package com.atlassian.jira.issue.search;

/** Stand-in for the host's SearchException (the issue-tracker host is served by no registry): a search that could not run. */
public class SearchException extends RuntimeException {
    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
