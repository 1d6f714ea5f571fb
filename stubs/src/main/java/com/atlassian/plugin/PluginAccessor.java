package com.atlassian.plugin;

/** Stand-in for the host's PluginAccessor (the issue-tracker host is served by no registry). */
public interface PluginAccessor {
}
