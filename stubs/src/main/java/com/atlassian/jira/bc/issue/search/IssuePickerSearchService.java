// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import java.util.Collection;

/** Stand-in for the host's IssuePickerSearchService (the issue-tracker host is served by no registry): the issue picker's suggestions. */
public interface IssuePickerSearchService {
    /** The sections of issues matching the parameters (history first, then the current search). */
    Collection<IssuePickerResults> getResults(JiraServiceContext context, IssuePickerParameters issuePickerParams);

    /** What the picker asks for. */
    class IssuePickerParameters {
        private final String query;
        private final String currentJQL;
        private final Issue currentIssue;
        private final Project currentProject;
        private final boolean showSubTasks;
        private final boolean showSubTaskParent;
        private final int limit;

        public IssuePickerParameters(String query, String currentJQL, Issue currentIssue, Project currentProject,
                boolean showSubTasks, boolean showSubTaskParent, int limit) {
            this.query = query;
            this.currentJQL = currentJQL;
            this.currentIssue = currentIssue;
            this.currentProject = currentProject;
            this.showSubTasks = showSubTasks;
            this.showSubTaskParent = showSubTaskParent;
            this.limit = limit;
        }

        /** The text typed. */
        public String getQuery() {
            return query;
        }

        /** JQL limiting the current-search section, or null. */
        public String getCurrentJQL() {
            return currentJQL;
        }

        /** The issue being edited (left out of the results), or null. */
        public Issue getCurrentIssue() {
            return currentIssue;
        }

        public Project getCurrentProject() {
            return currentProject;
        }

        public boolean showSubTasks() {
            return showSubTasks;
        }

        public boolean showSubTaskParent() {
            return showSubTaskParent;
        }

        public int getLimit() {
            return limit;
        }
    }
}
