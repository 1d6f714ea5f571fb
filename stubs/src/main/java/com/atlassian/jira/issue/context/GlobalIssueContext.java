package com.atlassian.jira.issue.context;

/** Stand-in for the host's GlobalIssueContext (the issue-tracker host is served by no registry): every project and issue type. */
public final class GlobalIssueContext implements JiraContextNode {
    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    private GlobalIssueContext() {
    }

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }

    @Override
    public Long getProjectId() {
        return null;
    }

    @Override
    public String getIssueTypeId() {
        return null;
    }
}
