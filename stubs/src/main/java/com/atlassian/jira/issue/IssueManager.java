// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;

/** Stand-in for the host's IssueManager (the issue-tracker host is served by no registry). */
public interface IssueManager {
    MutableIssue getIssueObject(Long id);
    MutableIssue getIssueObject(String key);
    MutableIssue getIssueByCurrentKey(String key);
    MutableIssue getIssueByKeyIgnoreCase(String key);
    List<Issue> getIssueObjects(Collection<Long> ids);
    Collection<Long> getIssueIdsForProject(Long projectId);
    Issue createIssueObject(ApplicationUser remoteUser, Issue issue);
    Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);
    boolean isEditable(Issue issue);
    boolean isEditable(Issue issue, ApplicationUser user);
}
