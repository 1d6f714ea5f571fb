// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's DefaultIssueChangeHolder (the issue-tracker host is served by no registry). */
public class DefaultIssueChangeHolder implements IssueChangeHolder {
    private final List<ChangeItemBean> changeItems = new ArrayList<ChangeItemBean>();

    @Override
    public List<ChangeItemBean> getChangeItems() {
        return changeItems;
    }

    @Override
    public void addChangeItem(ChangeItemBean changeItemBean) {
        if (changeItemBean != null) {
            changeItems.add(changeItemBean);
        }
    }
}
