// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.security.roles;

import java.util.Collection;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's ProjectRoleManager (the issue-tracker host is served by no registry). */
public interface ProjectRoleManager {

	Collection<ProjectRole> getProjectRoles();

	ProjectRole getProjectRole(Long id);

	boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project);
}
