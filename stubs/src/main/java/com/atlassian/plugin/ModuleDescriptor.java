package com.atlassian.plugin;

/** Stand-in for the host's ModuleDescriptor (the issue-tracker host is served by no registry): one module of a plug-in's descriptor. */
public interface ModuleDescriptor<T> {

	/** The module's key within its plug-in. */
	String getKey();

	/** "plugin-key:module-key". */
	String getCompleteKey();

	Class<T> getModuleClass();
}
