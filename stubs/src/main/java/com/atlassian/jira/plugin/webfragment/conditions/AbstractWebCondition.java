// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.webfragment.conditions;

import java.util.Map;

import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

/** Stand-in for the host's AbstractWebCondition (the issue-tracker host is served by no registry): a condition
 * decided on the user and the page's helper, both taken from the context. */
public abstract class AbstractWebCondition implements Condition {

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		return shouldDisplay(AbstractJiraContextProvider.userOf(context), AbstractJiraContextProvider.helperOf(context));
	}

	public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
