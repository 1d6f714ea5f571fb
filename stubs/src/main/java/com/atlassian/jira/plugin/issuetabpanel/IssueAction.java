// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

/** Stand-in for the host's IssueAction (the issue-tracker host is served by no registry): one entry of an issue tab panel. */
public interface IssueAction {

	String getHtml();

	Date getTimePerformed();

	boolean isDisplayActionAllTab();
}
