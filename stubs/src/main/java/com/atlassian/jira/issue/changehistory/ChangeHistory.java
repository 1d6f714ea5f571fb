// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.List;

/** Stand-in for the host's ChangeHistory (the issue-tracker host is served by no registry): one change group of an issue. */
public interface ChangeHistory {
    Long getId();
    ApplicationUser getAuthorObject();
    List<ChangeItemBean> getChangeItemBeans();
    Timestamp getTimePerformed();
}
