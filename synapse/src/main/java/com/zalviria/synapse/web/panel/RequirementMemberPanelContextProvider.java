/*
 * Builds the template context for the requirement hierarchy panel on a requirement issue. It
 * copies the view parameters and adds the issue's parent and children from RequirementService. It
 * then adds the test case issue type's id, name and icon URL, and comma-joined ids, names and icon
 * URLs of the configured requirement issue types that exist. Last come the read-only and
 * permission flags. The configuration, i18n, service and permission helpers are injected once and
 * shared by every call.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.util.PluginUtil;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Test Case Context Provider for Requirement Issue View
 * 
 * This class adds the context parameters required for displaying related items plugin in requirement issue view
 */
public class RequirementMemberPanelContextProvider extends AbstractJiraContextProvider {
	
	private final static Logger log = Logger.getLogger(RequirementMemberPanelContextProvider.class);
	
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
	
	@Override
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		Issue issue = (Issue)jiraHelper.getContextParams().get("issue");
		log.debug("Retrieving Requirement Panel context for issue :"+issue);
		contextMap.put("requirement", issue);
		contextMap.put("linkIssueType", getLinkIssueType());
		contextMap.put("linkIssueName", getLinkIssueName());
		contextMap.put("serviceName", "requirement-service");
		// parentAvailable is a string flag. It is set to "false" first and replaced with "true"
		// only when a parent is found.
		contextMap.put("parentAvailable", "false");
		try {
			Issue parentIssue = requirementService.getParent(issue.getId());
			if(parentIssue != null){
				contextMap.put("parentAvailable", "true");
				contextMap.put("parent", parentIssue);
			}
			List<Issue> children = requirementService.getChildren(issue.getId());
			if(children != null && children.size() > 0){
				contextMap.put("children", children);
			}
		} catch (InvalidDataException e) {
			// A failed lookup is logged and the panel still renders. If getParent throws, the
			// children are not fetched either, and neither the parent key nor the children key is
			// set.
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager().
						getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.TEST_CASE.getName());
		if(testCaseIssueConstant != null){
			contextMap.put("testCaseTypeId", testCaseIssueConstant.getId());
			contextMap.put("testCaseTypeName", testCaseIssueConstant.getName());
			String contextPath = jiraHelper.getRequest().getContextPath();
			String iconUrl = "";
			// A blank context path uses the icon URL as is. Otherwise the path is prepended, so
			// "/jira" and "/images/tc.png" give "/jira/images/tc.png".
			if(StringUtils.isBlank(contextPath)) {
			 iconUrl = testCaseIssueConstant.getIconUrl();
			}else {
				iconUrl = contextPath + testCaseIssueConstant.getIconUrl();
			}
			contextMap.put("testCaseIconUrl",iconUrl);
		}
		String contextPath = jiraHelper.getRequest().getContextPath();
		contextMap.put("contextPath", contextPath);
        String reqTypeIds="";
        String reqTypeNames="";
        String reqTypeUrls="";
		// Each configured value is looked up as an issue type name, and a value with no matching
		// type is skipped. Each match appends a comma and its value, so matches with ids 10 and 11
		// build ",10,11".
		List<String> requirementIds = synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey());
		for (String id : requirementIds) {
			IssueConstant reqIssueConstant = ComponentAccessor.getConstantsManager().
					getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), id);
			if(reqIssueConstant != null){
				reqTypeIds=reqTypeIds+","+reqIssueConstant.getId();
				reqTypeNames=reqTypeNames+","+reqIssueConstant.getName();
				reqTypeUrls=reqTypeUrls+","+reqIssueConstant.getIconUrl();
			}
		}
		// drop the leading comma of the joined lists
		if(!"".equals(reqTypeIds.trim())){
		reqTypeIds=reqTypeIds.substring(1);
		reqTypeNames=reqTypeNames.substring(1);
		reqTypeUrls=reqTypeUrls.substring(1);
		}
		// The three keys are added only when at least one type matched. Otherwise the template
		// gets no reqTypeId, reqTypeName or reqIconUrl at all.
		if(reqTypeIds!=null && !"".equals(reqTypeIds.trim())){
			contextMap.put("reqTypeId",reqTypeIds);
			contextMap.put("reqTypeName",reqTypeNames);
			contextMap.put("reqIconUrl",reqTypeUrls);
		}
		// readOnly is true unless the license is valid and the user can edit this issue.
		contextMap.put("readOnly", isReadOnly(issue));
		contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(issue.getProjectObject(), SynapsePermission.MANAGE_REQUIREMENTS));
		contextMap.put("textutils", new TextUtils());
		return contextMap;
	}
	
	private boolean isReadOnly(Issue issue){
		return !(PluginUtil.hasValidLicense() && permissionUtil.hasEditPermission(issue));
	}
	
	/**
	 * Gives the localized requirement type names from PluginUtil, used for the linkIssueType key.
	 */
	public String getLinkIssueType(){
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Requirement");
	}

	public String getLinkIssueName(){
		return i18nHelper.getText("synapse.web.panel.label.req.name");
	}

}
