// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.label;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

/** Stand-in for the host's LabelManager (the issue-tracker host is served by no registry). */
public interface LabelManager {
    Set<Label> setLabels(ApplicationUser remoteUser, Long issueId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification);
    Set<Label> setLabels(ApplicationUser remoteUser, Long issueId, Long customFieldId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification);
}
