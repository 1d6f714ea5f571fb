/*
 * Builds the context for the test case panel on a requirement issue. It copies the page's context
 * parameters and exposes the issue as requirement. It then adds the linked issue type and label, a
 * fixed service name, read-only and permission flags, and a TextUtils instance.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.util.PluginUtil;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RequirementTestCaseContextProvider extends AbstractJiraContextProvider {

	final private static Logger log = Logger.getLogger(RequirementTestCaseContextProvider.class);

	private final SynapseConfig synapseConfig;
	private final I18nHelper i18n;
	private final PermissionUtil permissionUtil;

	public RequirementTestCaseContextProvider(SynapseConfig synapseConfig, I18nHelper i18n, PermissionUtil permissionUtil) {
		this.synapseConfig = synapseConfig;
		this.i18n = i18n;
		this.permissionUtil = permissionUtil;	
	}

	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		// Copying into a new HashMap keeps the puts below out of the helper's own parameter map.
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		Issue requirementIssue = (Issue) jiraHelper.getContextParams().get("issue");
		contextMap.put("requirement", requirementIssue);
		log.debug("Retrieving context for testcase panel in Requirement for issue:" + requirementIssue);
		contextMap.put("linkIssueType", this.getLinkIssueType());
		contextMap.put("linkIssueName", this.getLinkIssueName());
		contextMap.put("serviceName", "requirement-service");
		// readOnly and hasPermission are separate. The first reflects the license and edit rights
		// on the issue; the second reflects MANAGE_REQUIREMENTS on the issue's project.
		contextMap.put("readOnly", isReadOnly(requirementIssue));
		contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(requirementIssue.getProjectObject(), SynapsePermission.MANAGE_REQUIREMENTS));
		contextMap.put("textutils", new TextUtils());
		return contextMap;
	}

	private boolean isReadOnly(Issue issue) {
		// True when the plugin has no valid license or the user cannot edit the issue; either one
		// alone makes the panel read-only.
		return (!PluginUtil.hasValidLicense()) || !permissionUtil.hasEditPermission(issue);
	}

	public String getLinkIssueType() {
		// Resolves the configured, localized name for the Test Case issue type through the plugin
		// configuration.
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Test Case");
	}

	public String getLinkIssueName() {
		return i18n.getText("synapse.web.panel.label.req.tc.name");
	}
}
