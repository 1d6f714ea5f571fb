// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

/** Stand-in for the host's Comment (the issue-tracker host is served by no registry). */
public interface Comment {
    String getBody();
    ApplicationUser getAuthorApplicationUser();
    Date getCreated();
}
