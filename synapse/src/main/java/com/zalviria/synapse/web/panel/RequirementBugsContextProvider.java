/*
 * Builds the template context for a requirement issue panel that lists its defects. getContextMap
 * copies the fragment's context parameters and adds the issue as requirement. When an issue is
 * present and RequirementService returns its defects, it adds them along with a display length and
 * the issue key. It then adds the service name, access flags and a text utility.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.util.PluginUtil;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RequirementBugsContextProvider extends AbstractJiraContextProvider{
	
	private final SynapseConfig synapseConfig;
	private final I18nHelper i18n;
	private final RequirementService requirementService;
	private final PermissionUtil permissionUtil;
	
	private static final Logger log = Logger.getLogger(RequirementTestCaseContextProvider.class);

	public RequirementBugsContextProvider(SynapseConfig synapseConfig, I18nHelper i18n, RequirementService requirementService, PermissionUtil permissionUtil){
		this.synapseConfig = synapseConfig;
		this.i18n = i18n;
		this.requirementService = requirementService;
		this.permissionUtil = permissionUtil;
	}
	
	@Override
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
		contextMap.put("requirement", (Issue) jiraHelper.getContextParams().get("issue"));
		
		// Integer.valueOf throws NumberFormatException when the configured value is not a whole
		// number, and that ends the whole method.
		int defaultDisplayLength = Integer.valueOf(synapseConfig.getPropertyValue("10"));
		
		try {
			
			// With no issue, or when the defect lookup throws InvalidDataException, the keys
			// defects, defaultDisplayLength and currentReqKey are all absent from the map.
			if(issue != null){
				
				List<Issue> defects = requirementService.getDefects(issue.getId());
				
				contextMap.put("defects", defects);
				contextMap.put("defaultDisplayLength", defaultDisplayLength);
				contextMap.put("currentReqKey", issue.getKey());
				
			}
			
		} catch (InvalidDataException e) {
			
			log.warn("Unable to load defects for issue " + issue.getKey(), e);
		
		}
		
		contextMap.put("serviceName", "requirement-service");
		contextMap.put("readOnly", isReadOnly(issue));
		// The null check makes hasPermission false when the context has no issue; otherwise it
		// reflects the project permission to manage requirements.
		contextMap.put("hasPermission", issue != null && permissionUtil.hasSynapsePermission(issue.getProjectObject(), SynapsePermission.MANAGE_REQUIREMENTS));
		contextMap.put("textutils",new TextUtils());
		
		return contextMap;

		
		
	}
	
	private boolean isReadOnly(Issue issue ) {
    	return !PluginUtil.hasValidLicense() 
				|| !permissionUtil.hasEditPermission(issue);

    }
	
	/**
	 * Returns PluginUtil's localised names for the Test Case issue type, read through the plugin
	 * configuration.
	 */
	public String getLinkIssueType(){
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Test Case");			
	}
	
	public String getLinkIssueName(){
		return i18n.getText("synapse.web.panel.label.req.tc.name");
	}
	

}
