// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.Date;
import java.util.List;

/** Stand-in for the host's ChangeHistoryManager (the issue-tracker host is served by no registry). */
public interface ChangeHistoryManager {
    /** Oldest first. */
    List<ChangeHistory> getChangeHistories(Issue issue);
    List<ChangeHistory> getChangeHistoriesSince(Issue issue, Date since);
    List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName);
}
