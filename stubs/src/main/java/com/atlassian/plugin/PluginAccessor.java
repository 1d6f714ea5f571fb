package com.atlassian.plugin;

/** Stand-in for the host's PluginAccessor (the issue-tracker host is served by no registry): the installed plug-ins. */
public interface PluginAccessor {

	/** The plug-in with that key, or null. */
	Plugin getPlugin(String pluginKey);

	boolean isPluginEnabled(String pluginKey);
}
