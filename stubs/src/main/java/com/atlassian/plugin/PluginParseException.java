package com.atlassian.plugin;

/** Stand-in for the host's PluginParseException (the issue-tracker host is served by no registry): a plug-in descriptor that cannot be read. */
public class PluginParseException extends RuntimeException {

	public PluginParseException(String message) {
		super(message);
	}

	public PluginParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
