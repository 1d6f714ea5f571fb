// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.config.managedconfiguration;

import com.atlassian.jira.issue.fields.CustomField;

/** Stand-in for the host's ManagedConfigurationItemService (the issue-tracker host is served by no registry). */
public interface ManagedConfigurationItemService {

	/** The lock on the custom field, or null when it is not managed. */
	ManagedConfigurationItem getManagedCustomField(CustomField customField);

	void removeManagedConfigurationItem(ManagedConfigurationItem item);
}
