// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/** Stand-in for the host's SearchService (the issue-tracker host is served by no registry): runs a JQL query for a user. */
public interface SearchService {
    /** The issues matching the query that the user may browse, in the query's order, paged by the filter. */
    SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException;

    /** The issues matching the query, whatever the user may browse, in the query's order, paged by the filter. */
    SearchResults searchOverrideSecurity(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException;
}
