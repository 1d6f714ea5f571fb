/*
 * Records one change-history entry on an issue for the logged-in user. A single ChangeItemBean is
 * built from the given field type, field name, and old and new raw and display values. It is
 * wrapped in a change holder and passed to ChangeLogUtils to create a change group.
 */
package com.zalviria.synapse.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.ofbiz.core.entity.GenericValue;

public class ChangeLogUtil {
	public static void create(Issue testCaseIssue,String fieldType, String field, String from, String fromString, String to, String toString){
		GenericValue before = testCaseIssue.getGenericValue();
	    // before and after are read from the same issue, so no field differs between them; the
	    // entry carries only the item built below.
	    GenericValue after = testCaseIssue.getGenericValue();
		final ApplicationUser authorApplicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		final IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
		changeHolder.addChangeItem(new ChangeItemBean(fieldType,field,from,fromString,to,toString));
		final List<ChangeItemBean> changeItems = changeHolder.getChangeItems();
	    ChangeLogUtils.createChangeGroup(authorApplicationUser, before, after, changeItems, false);
	}
}
