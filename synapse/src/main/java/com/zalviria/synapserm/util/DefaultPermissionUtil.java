/*
 * Decides whether a user may view or edit a Jira issue, using Jira's global and project permission
 * managers. Global administrators pass both checks. Otherwise viewing needs the browse-projects
 * permission on the issue, and editing needs the issue manager's editability check. A null issue
 * fails both checks.
 */
package com.zalviria.synapserm.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.core.constant.SynapsePermission;

public class DefaultPermissionUtil implements PermissionUtil {

    private final PermissionManager permissionManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final IssueManager issueManager;

    public DefaultPermissionUtil(PermissionManager permissionManager, GlobalPermissionManager globalPermissionManager, IssueManager issueManager) {
        this.permissionManager = permissionManager;
        this.globalPermissionManager = globalPermissionManager;
        this.issueManager = issueManager;
    }

    @Override
    public boolean hasViewPermission(Issue issue, ApplicationUser user) {
        if(issue != null) {
            // The administrator check runs first and short-circuits, so the project permission is
            // consulted only for non-administrators.
            return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)
                        || permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
        }
        return false;
    }

    @Override
    public boolean hasEditPermission(Issue issue, ApplicationUser user) {
        if(issue != null) {
            // Editing defers to the issue manager's editability check for this user rather than to
            // a single named project permission.
            return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)
                            || issueManager.isEditable(issue, user);
        }
        return false;
    }

    @Override
    public boolean hasSynapsePermission(Project project, SynapsePermission permission) {
        // Synapse permissions are not checked here; every request is allowed
        return true;
    }
}
