package com.atlassian.jira.web.component;

/** Stand-in for the host's IssuePage (the issue-tracker host is served by no registry): one page of a paged search result. */
public interface IssuePage {

	/** Index of the page's first result, from 0. */
	int getStart();

	/** The page's number, from 1. */
	int getPageNumber();

	boolean isCurrentPage();
}
