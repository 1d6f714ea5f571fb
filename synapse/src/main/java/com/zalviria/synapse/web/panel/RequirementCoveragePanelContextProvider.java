/*
 * Supplies the template context for the requirement coverage panel on an issue view. It copies
 * every parameter the view already passes in and adds the viewed issue's id under testPlanId.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestPlanService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Test Plan Context Provider for 'Requirement Coverage Panel' on Issue View
 */
public class RequirementCoveragePanelContextProvider extends AbstractJiraContextProvider {
	
	private static final Logger log = Logger.getLogger(RequirementCoveragePanelContextProvider.class);

	public RequirementCoveragePanelContextProvider(I18nHelper i18n, RequirementService requirementService,
			SynapseConfig synapseConfig, TestPlanService testPlanService) {
	}
	
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		log.debug("Populating Context Map");
		Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
		log.debug("Issue in context : "+issue);
		log.debug("User in context : "+user);
		// Copying into a new map leaves the view's own parameter map unmodified. The issue comes
		// from the "issue" key, and if that key is absent the getId call below throws a
		// NullPointerException.
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		
		contextMap.put("testPlanId", issue.getId());
		
		return contextMap;
	}

}
