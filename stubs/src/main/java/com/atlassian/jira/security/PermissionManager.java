// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.security;

import java.util.Collection;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's PermissionManager (the issue-tracker host is served by no registry). */
public interface PermissionManager {

	boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user);

	boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);

	/** Permission by its old numeric id ({@link Permissions}). */
	boolean hasPermission(int permissionId, Issue issue, ApplicationUser user);

	Collection<Project> getProjects(ProjectPermissionKey permissionKey, ApplicationUser user);
}
