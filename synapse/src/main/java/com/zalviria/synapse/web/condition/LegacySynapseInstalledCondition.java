/*
 * Shows a fragment only when the Jira application property stored under the legacy key holds some
 * text. Neither the user nor the page context affects the result.
 */
package com.zalviria.synapse.web.condition;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

@SuppressWarnings("unused")
public class LegacySynapseInstalledCondition extends AbstractWebCondition {
	private final ApplicationProperties properties;
	private final String LEGACY_SYNAPSE_INSTALLED_KEY = "com.zalviria.jira.plugin.synapse.installed";
  
	public LegacySynapseInstalledCondition(ApplicationProperties properties) {
		this.properties = properties;
	}
	
	@Override
	public boolean shouldDisplay(ApplicationUser user, JiraHelper helper) {
	 	String value = properties.getString(LEGACY_SYNAPSE_INSTALLED_KEY);
       	// Null, empty and whitespace-only values such as "  " all count as not installed. trim()
       	// reduces a whitespace-only value to length 0.
       	if(value != null && value.trim().length() > 0) return true;
        else return false;
    }
}
