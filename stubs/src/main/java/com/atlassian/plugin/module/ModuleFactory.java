// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;

/** Stand-in for the host's ModuleFactory (the issue-tracker host is served by no registry): makes the instances of modules. */
public interface ModuleFactory {

	<T> T createModule(String className, ModuleDescriptor<T> moduleDescriptor);
}
