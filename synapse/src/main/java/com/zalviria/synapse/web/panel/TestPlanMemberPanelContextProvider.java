/*
 * Builds the model for the test plan member panel. getContextMap copies the page's context
 * parameters and, only when an issue is present, adds localized link labels, service names, the
 * plan id, permission and read-only flags and the page size. The provider also puts itself in the
 * map, which makes the public helper methods below reachable from the rendered view.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.util.CommonConstant;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.util.PluginUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestPlanMemberPanelContextProvider extends AbstractJiraContextProvider{

	private static final Logger log = Logger.getLogger(TestPlanMemberPanelContextProvider.class);

	private final I18nHelper i18nHelper;
	private final SynapseConfig synapseConfig;
	private final PermissionUtil permissionUtil;
	
	/**
	 * Filled lazily by getLinkIssueName and kept for the life of this provider instance.
	 */
	private String linkIssueName;

	public TestPlanMemberPanelContextProvider(I18nHelper i18nHelper,SynapseConfig synapseConfig,PermissionUtil permissionUtil) {
		this.i18nHelper = i18nHelper;
		this.synapseConfig = synapseConfig;
		this.permissionUtil = permissionUtil;
	}

	public Map<String,Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		Issue testPlanIssue = (Issue)jiraHelper.getContextParams().get("issue");
		log.debug("Getting testplanmemberpanel context for issue:"+testPlanIssue);
		// Copying into a new HashMap leaves the original context parameters untouched. Without an
		// issue, the copy is returned with no panel keys added.
		Map<String,Object> contextMap = new HashMap<String,Object>(jiraHelper.getContextParams());
		if (testPlanIssue != null) {
			contextMap.put("linkIssueType",getLinkIssueType());
			contextMap.put("linkIssueName", getLinkIssueName());
			contextMap.put("contextPath", jiraHelper.getRequest().getContextPath());
			contextMap.put("serviceName", "testplanmember-service");
			contextMap.put("testPlanId", testPlanIssue.getId());
			contextMap.put("this", this);
			contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(testPlanIssue.getProjectObject(), SynapsePermission.MANAGE_TESTPLANS));
			contextMap.put("readOnly",isReadOnly(testPlanIssue));
			contextMap.put("reqLinkType",getReqLinkIssueType());
			contextMap.put("reqLinkName",getReqLinkIssueName());
			contextMap.put("reqLinkServiceName","tpmemberreqfilteripservice");
			contextMap.put("limit", CommonConstant.PAGE_SIZE_25);
		}
		return contextMap;
	}

	private boolean isReadOnly(Issue issue) {
		// The panel is read-only if any one of these holds: the plugin license is invalid, the
		// issue has a resolution, or the user lacks edit permission.
		return (!PluginUtil.hasValidLicense() || issue.getResolution() != null || !permissionUtil.hasEditPermission(issue));
	}

	public String getLinkIssueType() {
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Test Case");
	}

	public String getLinkIssueName() {
		// A blank translation is not cached, so the lookup repeats on the next call.
		if (StringUtils.isBlank(linkIssueName))
			linkIssueName = i18nHelper.getText("synapse.web.panel.label.tpm.name");
		return linkIssueName;
	}

	public String getReqLinkIssueType() {
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Requirement");
	}

	public String getReqLinkIssueName() {
		return i18nHelper.getText("synapse.web.panel.requirement.label");
	}
	
	public String getRunStatusColor(String status){
		// Maps the status text to its run status enum and returns the color of that enum's
		// lozenge.
		return TestRunStatusEnum.getEnum(status).getLozenge().getColor();
	}

	public String getDefectKeys(String defectObj) {
		if (defectObj == null || defectObj.trim().length() <= 0)
			return "";
		// Drops the first and last characters and all spaces, so "[ABC-1, ABC-2]" becomes
		// "ABC-1,ABC-2". Null or whitespace-only input gives "".
		return defectObj.substring(1,defectObj.length()-1).replaceAll(" ", "");
	}

}
