/*
 * Shows a fragment when PermissionUtil's hasEditPermission accepts the issue from the web-fragment
 * context. The user argument supplied by the framework is not passed on, so whose permission
 * counts is settled inside PermissionUtil.
 */
package com.zalviria.synapse.web.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.manager.PermissionUtil;

import org.apache.log4j.Logger;

public class IssueEditableCondition extends AbstractWebCondition {

	private static final Logger log = Logger.getLogger(IssueEditableCondition.class);

	private final PermissionUtil permissionUtil;

	public IssueEditableCondition(PermissionUtil permissionUtil) {
		this.permissionUtil = permissionUtil;
	}

	@Override
	public boolean shouldDisplay(ApplicationUser user, JiraHelper helper) {
		Issue issue = (Issue) helper.getContextParams().get("issue");
		log.debug("Issue editable WebCondition evaluated for issue :"+ issue);
		// There is no null check before this call: a context without an "issue" key hands null to
		// hasEditPermission, and that case is left to PermissionUtil.
		if(permissionUtil.hasEditPermission(issue)) {
			return true;
		}
		return false;
	}

}
