/*
 * Decides whether Synapse panels appear for the project in the web-fragment context. The framework
 * passes the context map to shouldDisplay, and the answer comes from PermissionUtil's
 * project-level check for BROWSE_SYNAPSE_PANELS.
 */
package com.zalviria.synapse.web.condition;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.manager.PermissionUtil;

import java.util.Map;

import org.apache.log4j.Logger;

public class BrowseSynapsePanelCondition implements Condition {
	
	private final PermissionUtil permissionUtil;
	private static final Logger log = Logger.getLogger(BrowseSynapsePanelCondition.class);
	
	public BrowseSynapsePanelCondition(PermissionUtil permissionUtil) {
		this.permissionUtil = permissionUtil;
	}

	@Override
	public void init(Map<String, String> arg0) throws PluginParseException {}

	@Override
	public boolean shouldDisplay(Map<String, Object> params) {
		// The project is read from the "project" context key. When that key is absent, the
		// fragment is hidden before any logging or permission lookup, so getKey is never called on
		// null.
		Project currentProject = (Project)params.get("project");
		if (currentProject == null) {
			return false;
		}
		log.debug("Project in context : "+ currentProject.getKey());
		return permissionUtil.hasSynapsePermission(currentProject, SynapsePermission.BROWSE_SYNAPSE_PANELS);
    }
}
