// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.web;

import com.atlassian.jira.issue.Issue;

/** Stand-in for the host's FieldVisibilityManager (the issue-tracker host is served by no registry). */
public interface FieldVisibilityManager {

	/** Whether the field (an id such as "assignee" or "customfield_10000") is hidden on the issue. */
	boolean isFieldHidden(String fieldId, Issue issue);

	/** Whether the field is hidden for issues of the type (an id) in the project. */
	boolean isFieldHidden(Long projectId, String fieldId, String issueTypeId);
}
