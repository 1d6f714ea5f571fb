// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.plugin.web;

import java.util.Map;

import com.atlassian.plugin.PluginParseException;

/** Stand-in for the host's Condition (the issue-tracker host is served by no registry): decides whether a web fragment shows. */
public interface Condition {

	/** The condition's parameters from the plug-in descriptor. */
	void init(Map<String, String> params) throws PluginParseException;

	/** Whether the fragment shows, given the page's context (user, project, issue, helper...). */
	boolean shouldDisplay(Map<String, Object> context);
}
