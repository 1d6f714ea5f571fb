package com.atlassian.jira.jql.parser;

/** Stand-in for the host's JqlParseException (the issue-tracker host is served by no registry). */
public class JqlParseException extends RuntimeException {
    public JqlParseException() {
    }

    public JqlParseException(String message) {
        super(message);
    }

    public JqlParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public JqlParseException(Throwable cause) {
        super(cause);
    }
}
