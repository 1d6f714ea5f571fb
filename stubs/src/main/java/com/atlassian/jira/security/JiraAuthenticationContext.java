// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

/** Stand-in for the host's JiraAuthenticationContext (the issue-tracker host is served by no registry). */
public interface JiraAuthenticationContext {

	ApplicationUser getLoggedInUser();

	/** Older name of {@link #getLoggedInUser()}. */
	ApplicationUser getUser();

	void setLoggedInUser(ApplicationUser user);

	/** Texts in the logged-in user's language. */
	I18nHelper getI18nHelper();
}
