// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc.issue;

import java.util.concurrent.Callable;

/** Stand-in for the host's CloneIssueCommand (the issue-tracker host is served by no registry): the clone task. */
public interface CloneIssueCommand extends Callable<CloneIssueCommand.CloneIssueResult> {
    class CloneIssueResult {
        private final String issueKey;
        private final boolean successful;

        public CloneIssueResult(String issueKey, boolean successful) {
            this.issueKey = issueKey;
            this.successful = successful;
        }

        /** Key of the new issue. */
        public String getIssueKey() {
            return issueKey;
        }

        public boolean isSuccessful() {
            return successful;
        }
    }
}
