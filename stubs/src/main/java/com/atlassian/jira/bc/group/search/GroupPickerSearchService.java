package com.atlassian.jira.bc.group.search;

/** Stand-in for the host's GroupPickerSearchService (the issue-tracker host is served by no registry). */
public interface GroupPickerSearchService {
}
