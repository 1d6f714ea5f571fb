package com.atlassian.jira.jql.parser;

/** Stand-in for the host's JqlParseException (the issue-tracker host is served by no registry): JQL text that does not parse. */
public class JqlParseException extends RuntimeException {
    public JqlParseException(String message) {
        super(message);
    }

    public JqlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
