// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;

/** Stand-in for the host's GroupPickerSearchService (the issue-tracker host is served by no registry). */
public interface GroupPickerSearchService {

	Group getGroupByName(String groupName);
}
