// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

/** Stand-in for the host's IssuePickerResults (the issue-tracker host is served by no registry): one section of picker results (e.g. history, current search). */
public class IssuePickerResults {
    private final Collection<Issue> issues;
    private final int totalIssues;
    private final Collection<String> keyTerms;
    private final Collection<String> summaryTerms;
    private final String label;
    private final String id;

    public IssuePickerResults(Collection<Issue> issues, int totalIssues, Collection<String> keyTerms,
            Collection<String> summaryTerms, String label, String id) {
        this.issues = issues;
        this.totalIssues = totalIssues;
        this.keyTerms = keyTerms;
        this.summaryTerms = summaryTerms;
        this.label = label;
        this.id = id;
    }

    public Collection<Issue> getIssues() {
        return issues;
    }

    public int getTotalIssues() {
        return totalIssues;
    }

    /** The words of the query matched against issue keys. */
    public Collection<String> getKeyTerms() {
        return keyTerms;
    }

    /** The words of the query matched against summaries. */
    public Collection<String> getSummaryTerms() {
        return summaryTerms;
    }

    /** The i18n key of the section's label. */
    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }
}
