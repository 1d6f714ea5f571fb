// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.plugin.web;

import java.util.Map;

import com.atlassian.plugin.PluginParseException;

/** Stand-in for the host's ContextProvider (the issue-tracker host is served by no registry): the parameters a web panel's template gets. */
public interface ContextProvider {

	void init(Map<String, String> params) throws PluginParseException;

	/** The template's parameters, given the page's context. */
	Map<String, Object> getContextMap(Map<String, Object> context);
}
