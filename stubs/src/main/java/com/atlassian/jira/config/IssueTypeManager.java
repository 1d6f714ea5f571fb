// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

/** Stand-in for the host's IssueTypeManager (the issue-tracker host is served by no registry). */
public interface IssueTypeManager {

	/** A new issue type; avatarId may be null for the default icon. */
	IssueType createIssueType(String name, String description, Long avatarId);
}
