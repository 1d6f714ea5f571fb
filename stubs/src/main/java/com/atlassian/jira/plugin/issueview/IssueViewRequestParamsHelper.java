// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.issueview;

import java.util.Map;

/** Stand-in for the host's IssueViewRequestParamsHelper (the issue-tracker host is served by no registry). */
public interface IssueViewRequestParamsHelper {

	IssueViewRequestParams getIssueViewRequestParams(Map<String, String[]> requestParameters);
}
