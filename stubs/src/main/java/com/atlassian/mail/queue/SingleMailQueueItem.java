// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.mail.queue;

import com.atlassian.jira.mail.Email;

/** Stand-in for the host's SingleMailQueueItem (the issue-tracker host is served by no registry): one e-mail waiting in the mail queue. */
public class SingleMailQueueItem {

	private final Email email;

	public SingleMailQueueItem(Email email) {
		this.email = email;
	}

	public Email getEmail() {
		return email;
	}
}
