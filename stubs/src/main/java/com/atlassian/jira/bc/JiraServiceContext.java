// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/** Stand-in for the host's JiraServiceContext (the issue-tracker host is served by no registry): who calls a service and where its errors go. */
public interface JiraServiceContext {

	ApplicationUser getLoggedInApplicationUser();

	ErrorCollection getErrorCollection();
}
