// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;
import java.util.Optional;

/** Stand-in for the host's IssueService (the issue-tracker host is served by no registry). */
public interface IssueService {
    /** Checks that the user may clone the issue; the result carries what {@link #clone} needs. */
    CloneValidationResult validateClone(ApplicationUser user, Issue issue, String summary, boolean attachments,
            boolean subTasks, boolean links, Map<CustomField, Optional<Boolean>> cloneOptionSelections);

    /** Starts the clone as a task of the host's task manager. */
    AsynchronousTaskResult clone(ApplicationUser user, CloneValidationResult cloneValidationResult);

    /**
     * Nested here with only an error collection; Jira's ServiceResultImpl is the top-level
     * com.atlassian.jira.bc class and also carries a warning collection.
     */
    class ServiceResultImpl {
        private final ErrorCollection errorCollection;

        public ServiceResultImpl(ErrorCollection errorCollection) {
            this.errorCollection = errorCollection;
        }

        public boolean isValid() {
            return errorCollection == null || !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }
    }

    class CloneValidationResult extends ServiceResultImpl {
        private final ApplicationUser user;
        private final Issue originalIssue;
        private final String summary;
        private final boolean cloneAttachments;
        private final boolean cloneSubTasks;
        private final boolean cloneLinks;
        private final Map<CustomField, Optional<Boolean>> cloneOptionSelections;

        public CloneValidationResult(ErrorCollection errorCollection, ApplicationUser user, Issue originalIssue, String summary,
                boolean cloneAttachments, boolean cloneSubTasks, boolean cloneLinks, Map<CustomField, Optional<Boolean>> cloneOptionSelections) {
            super(errorCollection);
            this.user = user;
            this.originalIssue = originalIssue;
            this.summary = summary;
            this.cloneAttachments = cloneAttachments;
            this.cloneSubTasks = cloneSubTasks;
            this.cloneLinks = cloneLinks;
            this.cloneOptionSelections = cloneOptionSelections;
        }

        public ApplicationUser getUser() {
            return user;
        }

        public Issue getOriginalIssue() {
            return originalIssue;
        }

        public String getSummary() {
            return summary;
        }

        public boolean isCloneAttachments() {
            return cloneAttachments;
        }

        public boolean isCloneSubTasks() {
            return cloneSubTasks;
        }

        public boolean isCloneLinks() {
            return cloneLinks;
        }

        public Map<CustomField, Optional<Boolean>> getCloneOptionSelections() {
            return cloneOptionSelections;
        }
    }

    class AsynchronousTaskResult extends ServiceResultImpl {
        private final Long taskId;

        public AsynchronousTaskResult(ErrorCollection errorCollection, Long taskId) {
            super(errorCollection);
            this.taskId = taskId;
        }

        public Long getTaskId() {
            return taskId;
        }
    }
}
