// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.propertyset;

import com.opensymphony.module.propertyset.PropertySet;

/** Stand-in for the host's JiraPropertySetFactory (the issue-tracker host is served by no registry). */
public interface JiraPropertySetFactory {

	/** The property set stored under the entity name and id, read through a cache. */
	PropertySet buildCachingPropertySet(String entityName, Long entityId);
}
