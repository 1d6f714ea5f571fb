package com.zalviria.synapse.core.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.core.constant.SynapsePermission;

/**
 * Synapse permission checks. The parameter named request is the Jira issue or project being
 * checked.
 */
public interface PermissionUtil {

	public boolean hasViewPermission(Issue request, ApplicationUser user);

	public boolean hasEditPermission(Issue request, ApplicationUser user);
	
	/**
	 * Checks whether the given Synapse permission is granted for the given Jira project.
	 */
	public boolean hasSynapsePermission(Project request, SynapsePermission permissionType);

}
