// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.issueview;

import java.util.Map;

import com.atlassian.plugin.ModuleDescriptor;

/** Stand-in for the host's IssueViewModuleDescriptor (the issue-tracker host is served by no registry): an issue-view
 * module and its templates ("header", "view", "footer"...). */
public interface IssueViewModuleDescriptor extends ModuleDescriptor<Object> {

	/** The module's template of that name rendered with the parameters. */
	String getHtml(String resourceName, Map<String, ?> startingParams);
}
