// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.event.issue;

import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's IssueEvent (the issue-tracker host is served by no registry): an issue was created, updated, moved or deleted. */
public class IssueEvent {

	private final Issue issue;
	private final Map<String, Object> params;
	private final ApplicationUser user;
	private final Long eventTypeId;

	public IssueEvent(Issue issue, Map<String, Object> params, ApplicationUser user, Long eventTypeId) {
		this.issue = issue;
		this.params = params;
		this.user = user;
		this.eventTypeId = eventTypeId;
	}

	public Issue getIssue() {
		return issue;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public ApplicationUser getUser() {
		return user;
	}

	public Long getEventTypeId() {
		return eventTypeId;
	}
}
