/*
 * Builds the Velocity context for a project-level test plan report by adding the request's context
 * path and the key, id and name of the project named by the projectKey request parameter to a copy
 * of the incoming params.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TestPlanReportContextProvider extends AbstractJiraContextProvider {

	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {

		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());

		contextMap.put("contextPath", jiraHelper.getRequest().getContextPath());

		HttpServletRequest request = jiraHelper.getRequest();
		String projectKey = request.getParameter("projectKey");
		ProjectManager projectManager = ComponentAccessor.getProjectManager();
		// The projectKey parameter must name an existing project, because its id and name are read
		// from the result below.
		Project project = projectManager.getProjectByCurrentKey(projectKey);

		contextMap.put("projectKey", projectKey);
		contextMap.put("projectId", project.getId());
		contextMap.put("projectName", project.getName());

		return contextMap;
	}
}
