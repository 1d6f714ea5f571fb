// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.component.IssuePage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the host's SearchResults (the issue-tracker host is served by no registry): one page of found issues, the total, and the pages. */
public class SearchResults {
    private final List<Issue> issues;
    private final int total;
    private final int start;
    private final int max;

    /**
     * @param issues the issues of this page
     * @param total all issues found
     * @param start index of this page's first issue among all found
     * @param max page size; -1 or less for one unlimited page
     */
    public SearchResults(List<Issue> issues, int total, int start, int max) {
        this.issues = new ArrayList<Issue>(issues);
        this.total = total;
        this.start = start;
        this.max = max;
    }

    /** The issues of this page (a changeable copy). */
    public List<Issue> getIssues() {
        return issues;
    }

    public int getTotal() {
        return total;
    }

    public int getStart() {
        return start;
    }

    /** The pages of the result (IssuePage), with the current one marked; none when unlimited or empty. */
    public List<IssuePage> getPages() {
        if (max <= 0 || total <= 0) {
            return Collections.emptyList();
        }
        List<IssuePage> pages = new ArrayList<IssuePage>();
        for (int pageStart = 0, number = 1; pageStart < total; pageStart += max, number++) {
            pages.add(new Page(pageStart, number, start >= pageStart && start < pageStart + max));
        }
        return pages;
    }

    /** One page of the results. */
    private static final class Page implements IssuePage {
        private final int start;
        private final int pageNumber;
        private final boolean currentPage;

        Page(int start, int pageNumber, boolean currentPage) {
            this.start = start;
            this.pageNumber = pageNumber;
            this.currentPage = currentPage;
        }

        public int getStart() {
            return start;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public boolean isCurrentPage() {
            return currentPage;
        }
    }
}
