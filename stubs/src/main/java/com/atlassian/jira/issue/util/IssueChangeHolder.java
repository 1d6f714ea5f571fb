// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.List;

/** Stand-in for the host's IssueChangeHolder (the issue-tracker host is served by no registry). */
public interface IssueChangeHolder {
    List<ChangeItemBean> getChangeItems();
    void addChangeItem(ChangeItemBean changeItemBean);
}
