// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/** Stand-in for the host's CommentManager (the issue-tracker host is served by no registry). */
public interface CommentManager {
    List<Comment> getCommentsForUser(Issue issue, ApplicationUser user);
}
