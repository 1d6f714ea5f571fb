// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc.user.search;

import java.util.List;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's UserSearchService (the issue-tracker host is served by no registry). */
public interface UserSearchService {

	/** Active users whose username, display name or e-mail starts with the query. */
	List<ApplicationUser> findUsers(JiraServiceContext context, String query);
}
