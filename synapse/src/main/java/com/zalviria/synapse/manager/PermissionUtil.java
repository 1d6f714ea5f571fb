/*
 * Extends the core PermissionUtil with view and edit checks on a Jira issue.
 */
package com.zalviria.synapse.manager;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionUtil extends com.zalviria.synapse.core.util.PermissionUtil
{
	/**
	 * Takes no user, unlike the overridden two-argument form below.
	 */
	public boolean hasViewPermission(Issue issue);

	@Override
	public boolean hasViewPermission(Issue issue,ApplicationUser user); 

	public boolean hasEditPermission(Issue issue);

}
