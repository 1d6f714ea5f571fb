package com.atlassian.jira.util.json;

/** Stand-in for the host's JSONException (the issue-tracker host is served by no registry): bad JSON text or a missing or mistyped value. */
public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
