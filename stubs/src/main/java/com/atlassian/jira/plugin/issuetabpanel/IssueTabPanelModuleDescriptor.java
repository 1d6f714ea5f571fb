// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.plugin.ModuleDescriptor;

/** Stand-in for the host's IssueTabPanelModuleDescriptor (the issue-tracker host is served by no registry). */
public interface IssueTabPanelModuleDescriptor extends ModuleDescriptor<IssueTabPanel> {
}
