// Stands in for the host's search: runs a JQL query over every issue of the issue store for a user.
package standin.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.query.QueryCreationContextImpl;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import standin.host.HostContext;

public class HostSearchService implements SearchService, SearchProvider, JqlOperandResolver {
    private static final Pattern CF_ID = Pattern.compile("cf\\[(\\d+)\\]");
    /** The order of a query without ORDER BY. */
    private static final SearchSort DEFAULT_SORT = new SearchSort("key", SortOrder.DESC);

    private final HostContext ctx;
    private final JqlDateSupport dates;
    /** The registered JQL functions by lower-cased name. */
    private final Map<String, JqlFunction> functions = new ConcurrentHashMap<>();

    public HostSearchService(HostContext ctx, JqlDateSupport dates) {
        this.ctx = ctx;
        this.dates = dates;
    }

    /** Registers a plug-in's JQL function (already initialised with its module). */
    public void addFunction(JqlFunction function) {
        functions.put(function.getFunctionName().toLowerCase(Locale.ROOT), function);
    }

    public JqlFunction getFunction(String name) {
        return name == null ? null : functions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isValidOperand(Operand operand) {
        if (operand instanceof FunctionOperand) {
            return getFunction(operand.getName()) != null;
        }
        if (operand instanceof MultiValueOperand) {
            return ((MultiValueOperand) operand).getValues().stream().allMatch(this::isValidOperand);
        }
        return operand instanceof SingleValueOperand || operand instanceof EmptyOperand;
    }

    @Override
    public SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        return page(find(searcher, query, false), pager);
    }

    @Override
    public SearchResults searchOverrideSecurity(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        return page(find(searcher, query, true), pager);
    }

    private static SearchResults page(List<Issue> found, PagerFilter pager) {
        int total = found.size();
        int start = pager == null ? 0 : Math.min(pager.getStart(), total);
        int max = pager == null ? -1 : pager.getMax();
        int end = max < 0 ? total : Math.min(total, start + max);
        return new SearchResults(found.subList(start, end), total, start, max);
    }

    /** Every issue the user may browse that matches the query's where clause, in the query's order. */
    public List<Issue> find(ApplicationUser searcher, Query query) throws SearchException {
        return find(searcher, query, false);
    }

    /** Every issue that matches the query's where clause, in the query's order; with overrideSecurity, whatever the user may browse. */
    private List<Issue> find(ApplicationUser searcher, Query query, boolean overrideSecurity) throws SearchException {
        ClauseEvaluator evaluator = new ClauseEvaluator(functions, new QueryCreationContextImpl(searcher),
                customValues(), dates);
        List<Issue> found = new ArrayList<>();
        // The where clause is checked against the live issue objects of every project on each
        // call, whereas the host answers searches from its search index.
        for (Issue issue : allIssues()) {
            if ((overrideSecurity || HostJqlSupport.mayBrowse(ctx, issue, searcher))
                    && evaluator.matches(issue, query == null ? null : query.getWhereClause())) {
                found.add(issue);
            }
        }
        OrderBy order = query == null ? OrderBy.NO_ORDER : query.getOrderByClause();
        List<SearchSort> sorts = order == null || order.getSearchSorts().isEmpty()
                ? Collections.singletonList(DEFAULT_SORT) : order.getSearchSorts();
        Comparator<Issue> comparator = null;
        for (SearchSort sort : sorts) {
            String field = sort.getField().toLowerCase(Locale.ROOT);
            Comparator<Issue> next = (a, b) -> compare(sortKey(a, field, evaluator), sortKey(b, field, evaluator));
            if (sort.getSortOrder() == SortOrder.DESC) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        found.sort(comparator);
        return found;
    }

    private List<Issue> allIssues() {
        ProjectManager projects = ctx.get(ProjectManager.class);
        IssueManager issues = ctx.get(IssueManager.class);
        List<Issue> all = new ArrayList<>();
        for (Project project : projects.getProjectObjects()) {
            Collection<Long> ids = issues.getIssueIdsForProject(project.getId());
            for (Long id : ids == null ? Collections.<Long>emptyList() : ids) {
                Issue issue = issues.getIssueObject(id);
                if (issue != null) {
                    all.add(issue);
                }
            }
        }
        return all;
    }

    /** Values of custom-field clauses ("cf[10001]" or the field's name), for one search. */
    private BiFunction<Issue, String, Collection<?>> customValues() {
        Map<String, CustomField> fields = new HashMap<>();
        return (issue, name) -> {
            CustomField field = fields.computeIfAbsent(name, this::customField);
            if (field == null) {
                throw new SearchException("Field '" + name + "' does not exist or you do not have permission to view it.");
            }
            List<Object> values = new ArrayList<>();
            flatten(field.getValue(issue), values);
            return values;
        };
    }

    private CustomField customField(String name) {
        CustomFieldManager manager = ctx.get(CustomFieldManager.class);
        if (manager == null) {
            return null;
        }
        Matcher id = CF_ID.matcher(name.toLowerCase(Locale.ROOT));
        if (id.matches()) {
            return manager.getCustomFieldObject("customfield_" + id.group(1));
        }
        for (CustomField field : manager.getCustomFieldObjects()) {
            if (name.equalsIgnoreCase(field.getName()) || name.equalsIgnoreCase(field.getId())) {
                return field;
            }
        }
        return null;
    }

    /** The plain values (ids, keys, names) a custom field's value stands for. */
    static void flatten(Object value, List<Object> out) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                flatten(item, out);
            }
        } else if (value instanceof Map) {
            // cascading select: parent and child options
            for (Object item : ((Map<?, ?>) value).values()) {
                flatten(item, out);
            }
        } else if (value instanceof Option) {
            out.add(((Option) value).getOptionId());
            out.add(((Option) value).getValue());
        } else if (value instanceof ApplicationUser) {
            out.add(((ApplicationUser) value).getKey());
            out.add(((ApplicationUser) value).getUsername());
        } else if (value instanceof Group) {
            out.add(((Group) value).getName());
        } else if (value instanceof IssueConstant) {
            out.add(((IssueConstant) value).getId());
            out.add(((IssueConstant) value).getName());
        } else if (value instanceof Project) {
            out.add(((Project) value).getId());
            out.add(((Project) value).getKey());
            out.add(((Project) value).getName());
        } else if (value instanceof Version) {
            out.add(((Version) value).getId());
            out.add(((Version) value).getName());
        } else if (value instanceof ProjectComponent) {
            out.add(((ProjectComponent) value).getId());
            out.add(((ProjectComponent) value).getName());
        } else if (value instanceof Issue) {
            out.add(((Issue) value).getId());
            out.add(((Issue) value).getKey());
        } else if (value instanceof Label) {
            out.add(((Label) value).getLabel());
        } else if (value instanceof Date) {
            out.add(ClauseEvaluator.formatDate((Date) value));
        } else if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            out.add(((Double) value).longValue());
        } else {
            out.add(value);
        }
    }

    /** What an issue is ordered by for a field of ORDER BY. */
    private static Comparable<?> sortKey(Issue issue, String field, ClauseEvaluator evaluator) {
        switch (field) {
            case "key":
            case "issuekey":
            case "issue":
                return keyOrder(issue.getKey());
            case "id":
                return issue.getId();
            case "created":
            case "createddate":
                return issue.getCreated();
            case "updated":
            case "updateddate":
                return issue.getUpdated();
            case "duedate":
            case "due":
                return issue.getDueDate();
            case "resolutiondate":
            case "resolved":
                return issue.getResolutionDate();
            case "priority":
                return constantOrder(issue.getPriority());
            case "status":
                return constantOrder(issue.getStatus());
            case "type":
            case "issuetype":
                return constantOrder(issue.getIssueType());
            case "resolution":
                return constantOrder(issue.getResolution());
            case "project":
                return issue.getProjectObject() == null ? null : issue.getProjectObject().getName().toLowerCase(Locale.ROOT);
            case "assignee":
                return issue.getAssignee() == null ? null : issue.getAssignee().getDisplayName().toLowerCase(Locale.ROOT);
            case "reporter":
                return issue.getReporter() == null ? null : issue.getReporter().getDisplayName().toLowerCase(Locale.ROOT);
            case "summary":
                return issue.getSummary() == null ? null : issue.getSummary().toLowerCase(Locale.ROOT);
            default:
                List<String> values = evaluator.values(issue, field);
                return values.isEmpty() ? null : values.get(0);
        }
    }

    /** Empty values after the others. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Comparable a, Comparable b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareTo(b);
    }

    /** "ABC-12" orders by project key, then by number. */
    private static String keyOrder(String key) {
        if (key == null) {
            return null;
        }
        int dash = key.lastIndexOf('-');
        if (dash < 0 || !key.substring(dash + 1).matches("\\d{1,18}")) {
            return key;
        }
        return key.substring(0, dash) + String.format("-%018d", Long.parseLong(key.substring(dash + 1)));
    }

    private static String constantOrder(IssueConstant constant) {
        if (constant == null) {
            return null;
        }
        String name = constant.getName() == null ? "" : constant.getName().toLowerCase(Locale.ROOT);
        return constant.getSequence() == null ? "~" + name : String.format("%018d", constant.getSequence()) + name;
    }
}
