package com.zalviria.synapse.core.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.core.constant.SynapsePermission;

/**
 * Synapse permission checks on the Jira issue or project given.
 */
public interface PermissionUtil {

	public boolean hasViewPermission(Issue issue, ApplicationUser user);

	public boolean hasEditPermission(Issue issue, ApplicationUser user);
	
	/**
	 * Checks whether the given Synapse permission is granted for the given Jira project.
	 */
	public boolean hasSynapsePermission(Project project, SynapsePermission permissionType);

}
