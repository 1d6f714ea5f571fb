// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's GlobalPermissionManager (the issue-tracker host is served by no registry). */
public interface GlobalPermissionManager {

	boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user);
}
