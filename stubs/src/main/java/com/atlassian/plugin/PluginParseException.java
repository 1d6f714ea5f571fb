package com.atlassian.plugin;

/** Stand-in for the host's PluginParseException (the issue-tracker host is served by no registry). */
public class PluginParseException extends RuntimeException {
    public PluginParseException() {
    }

    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginParseException(Throwable cause) {
        super(cause);
    }
}
