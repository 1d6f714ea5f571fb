package com.atlassian.plugin;

/** Stand-in for the host's Plugin (the issue-tracker host is served by no registry): an installed plug-in. */
public interface Plugin {

	/** The module with that key, or null. */
	ModuleDescriptor<?> getModuleDescriptor(String moduleKey);
}
