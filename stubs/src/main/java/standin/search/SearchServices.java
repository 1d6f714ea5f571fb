// Stands in for the host's search component set: creates the search services and registers them with the host.
package standin.search;

import com.atlassian.jira.bc.issue.search.IssuePickerSearchService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.issue.views.util.IssueViewUtil;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlIssueKeySupport;
import com.atlassian.jira.jql.util.JqlIssueSupport;

import standin.host.HostContext;

public final class SearchServices {
    private SearchServices() {
    }

    /** Registers the search services; call after the issue services. The loader then hands each
     *  initialised jql-function module to {@code ((HostSearchService) ctx.get(SearchService.class)).addFunction(...)}. */
    public static void install(HostContext ctx) {
        HostJqlSupport support = new HostJqlSupport(ctx);
        ctx.register(JqlIssueSupport.class, support);
        ctx.register(JqlIssueKeySupport.class, support);
        ctx.register(JqlDateSupport.class, support);

        HostJqlQueryParser parser = new HostJqlQueryParser();
        ctx.register(JqlQueryParser.class, parser);

        HostSearchService search = new HostSearchService(ctx, support);
        ctx.register(SearchService.class, search);
        ctx.register(SearchProvider.class, search);
        ctx.register(JqlOperandResolver.class, search);

        ctx.register(IssuePickerSearchService.class, new HostIssuePickerSearchService(search, parser));

        HostIssueViewSupport view = new HostIssueViewSupport(ctx);
        ctx.register(IssueViewUtil.class, view);
        ctx.register(LabelUtil.class, view);
        ctx.register(SearchLinkGenerator.class, view);
    }
}
