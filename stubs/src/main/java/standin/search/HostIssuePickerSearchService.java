// Stands in for the host's issue picker search: issues whose key or summary holds the typed words.
package standin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.search.IssuePickerResults;
import com.atlassian.jira.bc.issue.search.IssuePickerSearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public class HostIssuePickerSearchService implements IssuePickerSearchService {
    /** The section of the issues found within the current search. */
    public static final String CURRENT_SEARCH_LABEL = "jira.ajax.autocomplete.current.search";
    public static final String CURRENT_SEARCH_ID = "cs";

    private final HostSearchService searchService;
    private final JqlQueryParser parser;

    public HostIssuePickerSearchService(HostSearchService searchService, JqlQueryParser parser) {
        this.searchService = searchService;
        this.parser = parser;
    }

    @Override
    public Collection<IssuePickerResults> getResults(JiraServiceContext context, IssuePickerParameters params) {
        ApplicationUser user = context == null ? null : context.getLoggedInApplicationUser();
        String text = params.getQuery() == null ? "" : params.getQuery().trim();
        List<String> terms = text.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(text.split("[\\s,]+"));
        String jql = params.getCurrentJQL();
        Query query = jql == null || jql.trim().isEmpty() ? null : parser.parseQuery(jql);
        List<Issue> matching = new ArrayList<>();
        for (Issue issue : searchService.find(user, query)) {
            if (params.getCurrentIssue() != null && issue.getId().equals(params.getCurrentIssue().getId())) {
                continue;
            }
            if (matches(issue, terms)) {
                matching.add(issue);
            }
        }
        int limit = params.getLimit();
        List<Issue> shown = limit > 0 && matching.size() > limit ? matching.subList(0, limit) : matching;
        // Only one section, the current search, is returned here, whereas the host's picker can
        // also return a history section of recently viewed issues.
        return Collections.singletonList(new IssuePickerResults(new ArrayList<>(shown), matching.size(), terms, terms,
                CURRENT_SEARCH_LABEL, CURRENT_SEARCH_ID));
    }

    /** Every term occurs in the key or in the summary, ignoring case. */
    private static boolean matches(Issue issue, List<String> terms) {
        String key = issue.getKey() == null ? "" : issue.getKey().toLowerCase(Locale.ROOT);
        String summary = issue.getSummary() == null ? "" : issue.getSummary().toLowerCase(Locale.ROOT);
        for (String term : terms) {
            String t = term.toLowerCase(Locale.ROOT);
            if (!key.contains(t) && !summary.contains(t)) {
                return false;
            }
        }
        return true;
    }
}
