/*
 * Gates a fragment on the Synapse MANAGE_TESTPLANS permission for the project of the issue found
 * in the web-fragment context. PermissionUtil makes the decision; the framework's user argument is
 * not forwarded to it.
 */
package com.zalviria.synapse.web.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.manager.PermissionUtil;

import org.apache.log4j.Logger;

public class ManageTestPlanCondition extends AbstractWebCondition {
	
	private static final Logger log = Logger.getLogger(ManageTestPlanCondition.class);
	
	private final PermissionUtil permissionUtil;
	
	public ManageTestPlanCondition(PermissionUtil permissionUtil) {
		this.permissionUtil = permissionUtil;
	}
	
	@Override
	public boolean shouldDisplay(ApplicationUser user, JiraHelper helper) {
		Issue issue = (Issue) helper.getContextParams().get("issue");
		log.debug("Manage Test Plans WebCondition evaluated for issue :"+ issue);
		// When the context has no issue, as on pages not tied to one, the fragment is hidden
		// before PermissionUtil is consulted.
		if(issue != null) {
			// Only the issue's project is used, so the result cannot differ between issues of one
			// project.
			boolean permission = permissionUtil.hasSynapsePermission(issue.getProjectObject(),SynapsePermission.MANAGE_TESTPLANS);
			log.debug("Manage Test Plans! Condition evaluated to "+permission+" to display");
			return permission;
		} else 
			return false;
	}
}
