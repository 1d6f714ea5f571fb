/*
 * Tab panel shown on every issue that creates one VersionIssueAction per request. It hands each
 * action the injected version service, date-time formatter factory, formatter and i18n helper. The
 * authentication context and module factory given to the constructor are not stored.
 */
package com.zalviria.synapserm.issuetabpanels;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.module.ModuleFactory;
import com.zalviria.synapserm.service.VersionService;

import java.util.ArrayList;
import java.util.List;

public class VersionsTabPanel implements IssueTabPanel {

	/**
	 * These four fields are held only so they can be passed into each new action.
	 */
	private VersionService versionService;
	private DateTimeFormatter dateTimeFormatter;
	private DateTimeFormatterFactory dateTimeFormatterFactory;
	private I18nHelper helper;

	public VersionsTabPanel(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory, VersionService versionService, DateTimeFormatterFactory dateTimeFormatterFactory, DateTimeFormatter dateTimeFormatter, I18nHelper helper) {
		this.dateTimeFormatter = dateTimeFormatter;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.versionService = versionService;
		this.helper = helper;
	}

	public List<IssueAction> getActions(Issue issue, ApplicationUser remoteUser) {
		List<IssueAction> issueActions = new ArrayList<IssueAction>();
		// A new action is built on every call. It derives its own user-scoped formatter from the
		// factory rather than using the formatter passed along here.
		IssueAction issueAction = new VersionIssueAction(versionService, issue, dateTimeFormatterFactory, dateTimeFormatter, helper);
		issueActions.add(issueAction);
		return issueActions;
	}

	public void init(IssueTabPanelModuleDescriptor descriptor) {
	}

	/**
	 * Returns true without any checks, so the panel is offered for every issue and user.
	 */
	public boolean showPanel(Issue issue, ApplicationUser remoteUser) {
		return true;
	}
}
