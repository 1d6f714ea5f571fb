/*
 * Builds the template context for the requirement links panel on a test case issue. Requirements
 * linked to the issue are fetched through TestCaseToRequirementLinkService and rendered to HTML by
 * RequirementPanelIssueViewHelper. That HTML is placed in a copy of the view parameters along with
 * the labels, base URL, service name, and the read-only and permission flags.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RequirementPanelContextProvider extends AbstractJiraContextProvider {

	private final static Logger log = Logger.getLogger(RequirementPanelContextProvider.class);
	private final TestCaseToRequirementLinkService tcrLinkService;
	private final ApplicationProperties applicationProperties;
    private final SynapseConfig synapseConfig;
    private final I18nHelper i18n;
    private final PermissionUtil permissionUtil;

	
	public RequirementPanelContextProvider(TestCaseToRequirementLinkService tcrLinkService, ApplicationProperties applicationProperties,
			SynapseConfig synapseConfig, I18nHelper i18n, PermissionUtil permissionUtil) {
		this.tcrLinkService = tcrLinkService;
		this.applicationProperties = applicationProperties;
        this.synapseConfig = synapseConfig;
        this.i18n = i18n;
        this.permissionUtil = permissionUtil;
    }

	@Override
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		Issue issue = (Issue)jiraHelper.getContextParams().get("issue");
		log.debug("Issue in context : "+issue);
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		// A new helper is created on each call with the shared permissionUtil, and the link HTML
		// is built before any key is added to the map.
		RequirementPanelIssueViewHelper helper = new RequirementPanelIssueViewHelper(permissionUtil);
		String requirementLinkHtml = helper.getHtml(getRequiremntIssues(issue), issue);
		contextMap.put("linkIssueType", getLinkIssueType());
		contextMap.put("linkIssueName", getLinkIssueName());
		contextMap.put("requirementLinkHtml", requirementLinkHtml);
		contextMap.put("baseurl", applicationProperties.getString(APKeys.JIRA_BASEURL));
		contextMap.put("serviceName", "tc2reqlink-service");
		// readOnly is true unless the license is valid and the user can edit the issue.
		// hasPermission is checked separately against the issue's project.
		contextMap.put("readOnly", isReadOnly(issue));
		contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(issue.getProjectObject(), SynapsePermission.MANAGE_REQUIREMENTS));
		log.debug("Returning contextmap : "+contextMap);
		return contextMap;
	}
	
	private boolean isReadOnly(Issue issue){
		return !(PluginUtil.hasValidLicense() && permissionUtil.hasEditPermission(issue));
	}

	/**
	 * Any exception, whether InvalidDataException or another kind, is logged and replaced by an
	 * empty list. A failed lookup therefore renders a panel with no linked requirements instead of
	 * failing the page.
	 */
	private List<Issue> getRequiremntIssues(Issue issue){
		log.debug("Retrieving requirement issues for testcase issue:"+issue);
		List<Issue> reqts;
		try {
			reqts = tcrLinkService.getRequirements(issue);
			return reqts;
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return Collections.emptyList();
	}

	/**
	 * Gives the localized requirement type names used for the linkIssueType key.
	 */
	public String getLinkIssueType(){
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Requirement");
	}

	public String getLinkIssueName(){
		return i18n.getText("synapse.web.panel.requirement.label");
	}
}
