package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

/** Stand-in for the host's Resolution (the issue-tracker host is served by no registry). */
public interface Resolution extends IssueConstant {
}
