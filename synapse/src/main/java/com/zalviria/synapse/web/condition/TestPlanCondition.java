/*
 * Shows a fragment only when the context issue's type id is among the ids SynapseConfig lists
 * under "Test Plan". The lookup runs every time the framework evaluates the condition.
 */
package com.zalviria.synapse.web.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.config.SynapseConfig;

import org.apache.log4j.Logger;

public class TestPlanCondition extends AbstractWebCondition {
	private final SynapseConfig synapseConfig;
	private static final Logger log = Logger.getLogger(TestPlanCondition.class);
	
	public TestPlanCondition(SynapseConfig synapseConfig) {
		this.synapseConfig = synapseConfig;
	}

	public boolean shouldDisplay(ApplicationUser user, JiraHelper helper) {
		Issue issue = (Issue) helper.getContextParams().get("issue");
		log.debug("TestPlan WebCondition evaluated for issue :"+ issue);
		if(issue != null) {
			log.debug("Issuetype of the issue :"+ issue.getIssueType().getName());
			// Matching is by issue type id. An issue of an unlisted type, or no issue at all,
			// leads to false and so hides the fragment.
			if(synapseConfig.getIssueTypeIds("Test Plan").contains(issue.getIssueType().getId())) {
				log.debug("Test Plan type! Condition evaluated to true to display the panel");
				return true;
			}
		} else return false;
		return false;
	}

}
