package com.atlassian.jira.issue.operation;

/** Stand-in for the host's IssueOperations (the issue-tracker host is served by no registry). */
public class IssueOperations {
    public static final IssueOperation VIEW_ISSUE_OPERATION = new IssueOperation() {
        @Override
        public String toString() {
            return "view";
        }
    };
}
