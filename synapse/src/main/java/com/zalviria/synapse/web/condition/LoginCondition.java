/*
 * Shows a fragment only when a user is logged in with a non-blank username. The authentication
 * context comes from the static ComponentAccessor, not from constructor injection.
 */
package com.zalviria.synapse.web.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LoginCondition implements Condition {
	private static final Logger log = Logger.getLogger(LoginCondition.class);
	@Override
	public void init(Map<String, String> params) throws PluginParseException {}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
        // A null authentication context, a null user and a blank username all skip to the same "No
        // user Logged-in" debug line and return false.
        if(authContext != null) {
        	ApplicationUser loggedInUser = authContext.getLoggedInUser();
        	// isNotBlank rejects null, "" and whitespace-only names such as " ". A user object
        	// without a usable name is therefore treated like no login.
        	if(loggedInUser != null && StringUtils.isNotBlank(loggedInUser.getUsername())) {
        		log.debug("Logged-in user is " + loggedInUser.getUsername());
        		return true;
        	}
        } 
        log.debug("No user Logged-in");
        return false;
	}
}
