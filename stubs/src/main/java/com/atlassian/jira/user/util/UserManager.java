// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.user.util;

import java.util.Optional;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's UserManager (the issue-tracker host is served by no registry). */
public interface UserManager {

	ApplicationUser getUserByName(String userName);

	ApplicationUser getUserByKey(String userKey);

	Optional<ApplicationUser> getUserById(Long id);
}
