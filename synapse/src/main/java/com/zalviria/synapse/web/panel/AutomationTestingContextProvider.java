/*
 * Builds the template context for an issue panel that shows a test case's automation settings.
 * getContextMap copies the fragment's context parameters and loads the test case details through
 * TestStepService. It then adds the automation identifier, an i18n helper and three access flags.
 * Each added key depends on that lookup succeeding.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jfree.util.Log;

public class AutomationTestingContextProvider extends AbstractJiraContextProvider {

	private final TestStepService testStepService;
	private final I18nHelper i18nHelper;
	private final PermissionUtil permissionUtil;
	private final IssueManager issueManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;

	public AutomationTestingContextProvider(TestStepService testStepService, I18nHelper i18nHelper,
			PermissionUtil permissionUtil, IssueManager issueManager,
			JiraAuthenticationContext jiraAuthenticationContext) {
		this.testStepService = testStepService;
		this.i18nHelper = i18nHelper;
		this.permissionUtil = permissionUtil;
		this.issueManager = issueManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
	}

	public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
		TestCaseDetailsOutputBean caseDetailsOutputBean;
		// If getTestCaseDetails throws InvalidDataException, none of the keys below are added and
		// the map holds only the copied context parameters.
		try {
			caseDetailsOutputBean = testStepService.getTestCaseDetails(issue);
			// A blank identifier is stored as null, so the template treats empty and
			// whitespace-only identifiers like a missing one.
			contextMap.put("automationIdentifier", StringUtils.isNotBlank(caseDetailsOutputBean.getAutomationIdentifier()) ? caseDetailsOutputBean.getAutomationIdentifier() : null);
			contextMap.put("i18nHelper", i18nHelper);
			// Three separate checks: readOnly covers the licence and edit rights, hasPermission
			// the project permission to manage test cases, and isTestCaseEditable a rule delegated
			// to PluginUtil.
			contextMap.put("readOnly", isReadOnly(issue));
			contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(issue.getProjectObject(), SynapsePermission.MANAGE_TESTCASES));
			contextMap.put("isTestCaseEditable", isTestCaseEditable(issue));
		} catch (InvalidDataException e) {
			Log.debug(e.getMessage(), e);
		}
		return contextMap;
	}

	private boolean isReadOnly(Issue issue) {
		return !PluginUtil.hasValidLicense()
				|| !permissionUtil.hasEditPermission(issue);
	}

	/**
	 * Uses the user from the authentication context, not the user argument passed to
	 * getContextMap.
	 */
	private boolean isTestCaseEditable(Issue issue) {
		return PluginUtil.isTestCaseEditable(issue, issueManager, jiraAuthenticationContext.getLoggedInUser());
	}

}
