/*
 * Builds the web-fragment context for an issue clone link: it copies the fragment's context
 * parameters and, when an issue is present, adds that issue's key under currentIssueKey.
 */
package com.zalviria.synapse.web.link;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.Map;

public class SynapseIssueCloneContextProvider extends AbstractJiraContextProvider {

    /**
     * {@inheritDoc}
     */
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
    	Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
    	
    	//Get current  issue
    	Issue requirement = (Issue) jiraHelper.getContextParams().get("issue");
    	
        // With no issue in context the copied map is returned as is, so templates must treat
        // currentIssueKey as optional.
        if (requirement != null) {
        	contextMap.put("currentIssueKey", requirement.getKey());
        }
        return contextMap;
    }
}
