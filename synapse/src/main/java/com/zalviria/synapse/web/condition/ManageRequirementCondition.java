/*
 * Shows a fragment when PermissionUtil grants the Synapse MANAGE_REQUIREMENTS permission on the
 * project of the issue in the web-fragment context. The framework's user argument is not passed
 * on, so the user whose rights are checked is determined inside PermissionUtil.
 */
package com.zalviria.synapse.web.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.manager.PermissionUtil;

import org.apache.log4j.Logger;

public class ManageRequirementCondition extends AbstractWebCondition {
	
	private static final Logger log = Logger.getLogger(ManageRequirementCondition.class);
	private final PermissionUtil permissionUtil;
	
	public ManageRequirementCondition(PermissionUtil permissionUtil) {
		this.permissionUtil = permissionUtil;
	}
	
	@Override
	public boolean shouldDisplay(ApplicationUser user, JiraHelper helper) {
		Issue issue = (Issue) helper.getContextParams().get("issue");
		log.debug("Manage Requirement WebCondition evaluated for issue :"+ issue);
		// Without an issue in context, the fragment is hidden and no permission lookup runs.
		if(issue != null) {
			// The issue supplies only its project here, so every issue of one project yields the
			// same answer.
			boolean permission = permissionUtil.hasSynapsePermission(issue.getProjectObject(),SynapsePermission.MANAGE_REQUIREMENTS);
			log.debug("Manage Requirement! Condition evaluated to "+permission+" to display");
			return permission;
		} else
			return false;
	}
}
