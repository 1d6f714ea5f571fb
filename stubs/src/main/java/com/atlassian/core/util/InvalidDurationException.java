package com.atlassian.core.util;

/** Stand-in for the host's InvalidDurationException (the issue-tracker host is served by no registry). */
public class InvalidDurationException extends RuntimeException {
    public InvalidDurationException() {
    }

    public InvalidDurationException(String message) {
        super(message);
    }

    public InvalidDurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidDurationException(Throwable cause) {
        super(cause);
    }
}
