// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.plugin.ModuleDescriptor;

/** Stand-in for the host's CustomFieldTypeModuleDescriptor (the issue-tracker host is served by no registry). */
@SuppressWarnings("rawtypes")
public interface CustomFieldTypeModuleDescriptor extends ModuleDescriptor<CustomFieldType> {

	/** Whether the module names a "view" template. */
	boolean isViewTemplateExists();
}
