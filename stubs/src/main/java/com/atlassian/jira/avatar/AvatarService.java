// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

/** Stand-in for the host's AvatarService (the issue-tracker host is served by no registry). */
public interface AvatarService {
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);
}
