/*
 * Shows a fragment when the context project is enabled in the values SynapseConfig returns for the
 * "synapse.config.project.mapping" property. Those values are fetched again on every evaluation.
 */
package com.zalviria.synapse.web.condition;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.zalviria.synapse.config.SynapseConfig;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SynapseProjectCondition implements Condition {
	private final SynapseConfig synapseConfig;
	private static final Logger log = Logger.getLogger(SynapseProjectCondition.class);
	
	public SynapseProjectCondition(SynapseConfig synapseConfig) {
		this.synapseConfig = synapseConfig;
	}

	@Override
	public void init(Map<String, String> arg0) throws PluginParseException {}

	@Override
	public boolean shouldDisplay(Map<String, Object> params) {
		// A missing "project" entry hides the fragment before the configuration is read.
		Project currentProject = (Project)params.get("project");
		if(currentProject != null){
			log.debug("Project in context : "+ currentProject.getKey());
			List<String> configuredProjects = synapseConfig.getPropertyValues("synapse.config.project.mapping");
			// Any one of three entries enables the project: the property key string itself, "-1",
			// or the project's id as text. For example, a project with id 10000 matches the entry
			// "10000". Any other list, including an empty one, returns false.
			if(configuredProjects.contains("synapse.config.project.mapping") || configuredProjects.contains("-1") || configuredProjects.contains(currentProject.getId().toString())) {
				return true;
			}
		} else return false;
		return false;
    }
}
