/*
 * Tab panel that is shown on every issue and, per request, hands back a single SuspectIssueAction
 * bound to that issue and to the injected VersionService. The constructor also receives the
 * authentication context and module factory but keeps neither.
 */
package com.zalviria.synapserm.issuetabpanels;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.module.ModuleFactory;
import com.zalviria.synapserm.service.VersionService;

import java.util.ArrayList;
import java.util.List;

public class SuspectTabPanel implements IssueTabPanel {

	private VersionService versionService;

	public SuspectTabPanel(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory,
						   VersionService versionService) {
		this.versionService = versionService;
	}

	/**
	 * Builds a fresh one-element list on each call. The action only captures the issue; the actual
	 * lookup and rendering happen later in its getHtml.
	 */
	public List<IssueAction> getActions(Issue issue, ApplicationUser remoteUser) {
		List<IssueAction> issueActions = new ArrayList<IssueAction>();
		IssueAction issueAction = new SuspectIssueAction(versionService, issue);
		issueActions.add(issueAction);
		return issueActions;
	}

	public void init(IssueTabPanelModuleDescriptor descriptor) {
	}

	/**
	 * No condition is checked, so the panel is offered for every issue and user.
	 */
	public boolean showPanel(Issue issue, ApplicationUser remoteUser) {
		return true;
	}
}
