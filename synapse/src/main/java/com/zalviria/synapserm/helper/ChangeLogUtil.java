/*
 * Writes one change-history entry against an issue for the currently logged-in user. It builds a
 * single change item from the given field type, field and old and new values, then records it as a
 * change group.
 */
package com.zalviria.synapserm.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;

import org.ofbiz.core.entity.GenericValue;

public class ChangeLogUtil {
	public static void create(Issue issue, String fieldType, String field, String from, String fromString, String to, String toString) {
		// Before and after are both the issue's current generic value, so the recorded history
		// holds only the explicit change item.
		GenericValue before = issue.getGenericValue();
		GenericValue after = issue.getGenericValue();
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();

		changeHolder.addChangeItem(
				new ChangeItemBean(fieldType, field, from, fromString, to, toString));

		ChangeLogUtils.createChangeGroup(user, before, after, changeHolder.getChangeItems(), false);
	}
}
