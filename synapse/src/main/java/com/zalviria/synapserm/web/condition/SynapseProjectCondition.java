/*
 * Web-fragment condition that fetches the current project from the context map yet shows its
 * fragment in every case.
 */
package com.zalviria.synapserm.web.condition;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.apache.log4j.Logger;

public class SynapseProjectCondition implements Condition {
    
    private static final Logger log = Logger.getLogger(SynapseProjectCondition.class);

    @Override
    public void init(Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(Map<String, Object> params) {
        // The cast fails with ClassCastException only if a non-Project value sits under "project";
        // a missing entry just gives null.
        Project currentProject = (Project) params.get("project");
        return true;
    }
}
