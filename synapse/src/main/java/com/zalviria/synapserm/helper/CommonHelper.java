/*
 * Finds the issues in a project whose type is configured as a requirement, using a JQL query with
 * an issue-type and project clause. One method returns the matching issues, optionally sorted, and
 * the other returns their total count. When no requirement types are configured or the search
 * fails, they return an empty list or 0.
 */
package com.zalviria.synapserm.helper;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapserm.comparator.IssueComparator;

import java.util.Collections;
import java.util.List;

public class CommonHelper {
    public final static List<Issue> getRequirementsInJIRA(ApplicationUser user, Project project,
                                                          SearchService searchService, SynapseConfig synapseConfig, boolean isSorted) {
        SearchResults searchResults = null;
        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();

        // Issue type ids that the Synapse configuration lists under "Requirement".
        List<String> typeIds = synapseConfig.getIssueTypeIds("Requirement");
        String[] requirementTypes = null;
        // Copies the ids into an array for issueType, and with no ids the array stays null.
        if (typeIds != null && typeIds.size() > 0) {
            requirementTypes = new String[typeIds.size()];
            int counter = 0;
            for (String id : typeIds) {
                requirementTypes[counter++] = id;
            }
        }

        // The search runs only when at least one type is configured; otherwise searchResults stays
        // null.
        if (null != requirementTypes && requirementTypes.length > 0) {
            jqlClauseBuilder.issueType(requirementTypes);
            // Combines an "issue type in ids" clause with the project key.
            Query query = jqlClauseBuilder.and().project(project.getKey()).buildQuery();
            // Unlimited paging returns every matching issue in one result.
            PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();
            try {
                searchResults = searchService.search(user, query, pagerFilter);
            } catch (SearchException e) {
                // A search failure is printed, not rethrown, and falls through to the empty result
                // below.
                e.printStackTrace();
            }
        }
        if (searchResults != null) {
            List<Issue> issues = searchResults.getIssues();
            if (isSorted) {
                // Sorts the returned list in place with IssueComparator.
                Collections.sort(issues, new IssueComparator());
            }
            return issues;
        } else {
            // The empty list returned here is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
    }

    /**
     * Builds the same query as getRequirementsInJIRA but returns only the hit count.
     */
    public final static int getRequirementsCountInJIRA(ApplicationUser user, Project project,
                                                          SearchService searchService, SynapseConfig synapseConfig) {
        SearchResults searchResults = null;
        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();

        List<String> typeIds = synapseConfig.getIssueTypeIds("Requirement");
        String[] requirementTypes = null;
        if (typeIds != null && typeIds.size() > 0) {
            requirementTypes = new String[typeIds.size()];
            int counter = 0;
            for (String id : typeIds) {
                requirementTypes[counter++] = id;
            }
        }
        if (null != requirementTypes && requirementTypes.length > 0) {
            jqlClauseBuilder.issueType(requirementTypes);
            Query query = jqlClauseBuilder.and().project(project.getKey()).buildQuery();
            PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();
            try {
                searchResults = searchService.search(user, query, pagerFilter);
            } catch (SearchException e) {
                e.printStackTrace();
            }
        }
        if (searchResults != null) {
            // getTotal reports the full number of matches for the query.
            return searchResults.getTotal();
        } else {
            return 0;
        }
    }
}
