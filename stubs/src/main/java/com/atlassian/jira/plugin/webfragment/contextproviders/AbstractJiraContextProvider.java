// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

/** Stand-in for the host's AbstractJiraContextProvider (the issue-tracker host is served by no registry): a context
 * provider working on the user and the page's helper, both taken from the context. */
public abstract class AbstractJiraContextProvider implements ContextProvider {

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
	}

	@Override
	public Map<String, Object> getContextMap(Map<String, Object> context) {
		return getContextMap(userOf(context), helperOf(context));
	}

	public abstract Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper);

	/** The context's "user", else the logged-in user. */
	public static ApplicationUser userOf(Map<String, Object> context) {
		Object user = context == null ? null : context.get("user");
		if (user instanceof ApplicationUser) {
			return (ApplicationUser) user;
		}
		JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		return authenticationContext == null ? null : authenticationContext.getLoggedInUser();
	}

	/** The context's "helper", else a helper over the current request, the context's "project" and the context. */
	public static JiraHelper helperOf(Map<String, Object> context) {
		Object helper = context == null ? null : context.get("helper");
		if (helper instanceof JiraHelper) {
			return (JiraHelper) helper;
		}
		Object project = context == null ? null : context.get("project");
		return new JiraHelper(ExecutingHttpRequest.get(), project instanceof Project ? (Project) project : null, context);
	}
}
