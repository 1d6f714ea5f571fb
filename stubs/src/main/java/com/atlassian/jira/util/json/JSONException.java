package com.atlassian.jira.util.json;

/** Stand-in for the host's JSONException (the issue-tracker host is served by no registry). */
public class JSONException extends RuntimeException {
    public JSONException() {
    }

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
