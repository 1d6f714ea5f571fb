/*
 * Builds the Velocity context for the requirement member panel of an issue. It copies JIRA's
 * context params and adds the issue as "requirement", the link labels, and the parent and children
 * from RequirementService. It also adds the configured requirement issue types as comma-joined id,
 * name and icon strings, plus read-only and permission flags. The "parentAvailable" and
 * "currentReqDisplay" flags are strings that start as "false" and switch to "true" once a parent
 * or children are found.
 */
package com.zalviria.synapserm.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.util.PermissionUtil;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.constant.SynapseIssueType;
import com.zalviria.synapserm.constant.SynapsePermission;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.util.PluginUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RequirementMemberPanelContextProvider extends AbstractJiraContextProvider {
	private static final Logger log = Logger.getLogger(RequirementMemberPanelContextProvider.class);
	private final SynapseConfig synapseConfig;
	private final I18nHelper i18nHelper;
	private RequirementService requirementService;
	private PermissionUtil permissionUtil;

	public RequirementMemberPanelContextProvider(SynapseConfig synapseConfig, I18nHelper i18nHelper, 
			RequirementService requirementService, PermissionUtil permissionUtil) { 
		this.synapseConfig = synapseConfig;
		this.i18nHelper = i18nHelper;
		this.requirementService = requirementService;
		this.permissionUtil = permissionUtil;
	}

	public Map<String, Object> getContextMap(ApplicationUser user, final JiraHelper jiraHelper) {
		// The panel keys are put into a new HashMap, not into the map returned by jiraHelper.
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());

		// The panel needs an issue under the "issue" key, because its id and project are read
		// further down.
		Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
		log.debug("Retrieving Requirement Panel context for issue :" + issue);
		contextMap.put("requirement", issue);
		contextMap.put("linkIssueType", getLinkIssueType());	
		contextMap.put("linkIssueName", getLinkIssueName());
		contextMap.put("serviceName", "requirement-service");
		// The defaults are set before the lookups, so an InvalidDataException leaves both flags at
		// "false".
		contextMap.put("parentAvailable", "false");
		contextMap.put("currentReqDisplay", "false");
		try {
			ReqRelationOutputBean parentIssue = requirementService.getParent(issue.getId());
			// A parent counts only when its parent value is above zero.
			if (parentIssue != null && parentIssue.getParent() > 0) {
				contextMap.put("parentAvailable", "true");
				contextMap.put("parent", parentIssue);
				contextMap.put("currentReqDisplay", "true");
			}

			Collection<ReqRelationOutputBean> children = requirementService.getChildren(issue.getId());
			// Either a parent or at least one child turns "currentReqDisplay" on.
			if (children != null && children.size() > 0) {
				contextMap.put("children", children);
				contextMap.put("currentReqDisplay", "true");
			}

		} catch (InvalidDataException e) {
			// The failure is logged and the map keeps whatever was set so far, so the panel still
			// gets its remaining keys.
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		String contextPath = jiraHelper.getRequest().getContextPath();
		contextMap.put("contextPath", contextPath);

		String reqTypeIds ="";
		String reqTypeNames = "";
		String reqTypeUrls = "";
		// The configured values are looked up as issue type names. Names that resolve to no issue
		// type are skipped without error.
		List<String> requirementIds = synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey());
		for(String id : requirementIds){
			IssueConstant reqIssueConstant =ComponentAccessor.getConstantsManager().getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), id);
			if(reqIssueConstant != null){
				// Every entry is written with a leading comma. For example, types 10001 and 10002
				// give ",10001,10002", and the three strings stay aligned by position.
				reqTypeIds += ","+reqIssueConstant.getId();
				reqTypeNames += ","+ reqIssueConstant.getName();
				reqTypeUrls +=  ","+reqIssueConstant.getIconUrl();
			}

		}		
		// The three strings always grow together, so one check on the ids decides whether to strip
		// the leading comma from all of them.
		if(!"".equals(reqTypeIds.trim())){
			reqTypeIds = reqTypeIds.substring(1);
			reqTypeNames = reqTypeNames.substring(1);
			reqTypeUrls = reqTypeUrls.substring(1);
		}
		// The type keys are added only when at least one configured type resolved.
		if(reqTypeIds!= null && !"".equals(reqTypeIds.trim())){
			contextMap.put("reqTypeId", reqTypeIds);
			contextMap.put("reqTypeName", reqTypeNames);
			contextMap.put("reqIconUrl", reqTypeUrls);
		}
		
		contextMap.put("readOnly", isReadOnly(issue, user));
		// "hasPermission" checks the Synapse manage-requirements permission on the issue's
		// project, independently of "readOnly".
		contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(issue.getProjectObject(), SynapsePermission.MANAGE_REQUIREMENTS));
		return contextMap;
	}
	
	private boolean isReadOnly(Issue issue, ApplicationUser user){
		// The panel is read-only when the plugin licence is invalid or when the user lacks edit
		// permission on the issue.
		boolean readOnly = !PluginUtil.hasValidLicense() || !permissionUtil.hasEditPermission(issue, user);
		return readOnly;
	}

	public String getLinkIssueType() {
		// Returns the localized issue type names configured for "Requirement", in the form
		// PluginUtil produces.
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Requirement");
	}
	
	public String getLinkIssueName(){
		return i18nHelper.getText("synapse.web.panel.label.req.name");
	}
}
