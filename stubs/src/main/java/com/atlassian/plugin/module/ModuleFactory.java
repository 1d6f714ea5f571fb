package com.atlassian.plugin.module;

/** Stand-in for the host's ModuleFactory (the issue-tracker host is served by no registry). */
public interface ModuleFactory {
}
