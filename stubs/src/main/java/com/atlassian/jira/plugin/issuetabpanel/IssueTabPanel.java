// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's IssueTabPanel (the issue-tracker host is served by no registry): a tab of the issue page. */
public interface IssueTabPanel {

	void init(IssueTabPanelModuleDescriptor descriptor);

	List<IssueAction> getActions(Issue issue, ApplicationUser remoteUser);

	boolean showPanel(Issue issue, ApplicationUser remoteUser);
}
