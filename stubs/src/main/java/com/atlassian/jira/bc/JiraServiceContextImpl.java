// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/** Stand-in for the host's JiraServiceContextImpl (the issue-tracker host is served by no registry). */
public class JiraServiceContextImpl implements JiraServiceContext {

	private final ApplicationUser user;
	private final ErrorCollection errorCollection;

	public JiraServiceContextImpl(ApplicationUser user) {
		this(user, new SimpleErrorCollection());
	}

	public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection) {
		this.user = user;
		this.errorCollection = errorCollection;
	}

	@Override
	public ApplicationUser getLoggedInApplicationUser() {
		return user;
	}

	@Override
	public ErrorCollection getErrorCollection() {
		return errorCollection;
	}
}
