// Stands in for the host's search engine: decides whether an issue matches a JQL clause tree.
package standin.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

public class ClauseEvaluator {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private final Map<String, JqlFunction> functions;
    private final QueryCreationContext context;
    /** Values of fields the evaluator does not know itself (custom fields by name or cf[id]). */
    private final BiFunction<Issue, String, Collection<?>> customValues;
    /** Reads the date operands of date fields ("2024/05/01", "-2d"); null to compare them as text. */
    private final JqlDateSupport dates;
    /** The operand values of each terminal clause, resolved once a search (a function runs once, not once an issue). */
    private final Map<TerminalClause, List<String>> resolved = new IdentityHashMap<>();

    public ClauseEvaluator(Map<String, JqlFunction> functions, QueryCreationContext context,
                           BiFunction<Issue, String, Collection<?>> customValues) {
        this(functions, context, customValues, null);
    }

    public ClauseEvaluator(Map<String, JqlFunction> functions, QueryCreationContext context,
                           BiFunction<Issue, String, Collection<?>> customValues, JqlDateSupport dates) {
        this.functions = functions;
        this.context = context;
        this.customValues = customValues;
        this.dates = dates;
    }

    public boolean matches(Issue issue, Clause clause) {
        if (clause == null) {
            return true;
        }
        if (clause instanceof AndClause) {
            return clause.getClauses().stream().allMatch(c -> matches(issue, c));
        }
        if (clause instanceof OrClause) {
            return clause.getClauses().stream().anyMatch(c -> matches(issue, c));
        }
        if (clause instanceof NotClause) {
            return !matches(issue, ((NotClause) clause).getSubClause());
        }
        TerminalClause terminal = (TerminalClause) clause;
        String field = terminal.getName().toLowerCase(Locale.ROOT);
        List<String> actual = values(issue, field);
        List<String> wanted = resolved.get(terminal);
        if (wanted == null) {
            wanted = literals(terminal.getOperand(), terminal);
            if (isDateField(field)) {
                wanted = dates(wanted);
            }
            resolved.put(terminal, wanted);
        }
        boolean empty = terminal.getOperand() instanceof EmptyOperand;
        switch (terminal.getOperator()) {
            case EQUALS:
            case IN:
                return empty ? actual.isEmpty() : intersects(actual, wanted);
            case NOT_EQUALS:
            case NOT_IN:
                return empty ? !actual.isEmpty() : !actual.isEmpty() && !intersects(actual, wanted);
            case IS:
                return actual.isEmpty();
            case IS_NOT:
                return !actual.isEmpty();
            case LIKE:
                return contains(actual, wanted);
            case NOT_LIKE:
                return !actual.isEmpty() && !contains(actual, wanted);
            default:
                return compare(actual, wanted, terminal.getOperator().getDisplayString());
        }
    }

    private List<String> literals(Operand operand, TerminalClause clause) {
        List<String> result = new ArrayList<>();
        if (operand instanceof SingleValueOperand) {
            SingleValueOperand single = (SingleValueOperand) operand;
            result.add(normal(single.getLongValue() != null ? single.getLongValue() : single.getStringValue()));
        } else if (operand instanceof MultiValueOperand) {
            for (Operand value : ((MultiValueOperand) operand).getValues()) {
                result.addAll(literals(value, clause));
            }
        } else if (operand instanceof FunctionOperand) {
            FunctionOperand call = (FunctionOperand) operand;
            JqlFunction function = functions.get(call.getName().toLowerCase(Locale.ROOT));
            if (function == null) {
                throw new SearchException("Unable to find JQL function '" + call.getName() + "'.");
            }
            MessageSet errors = function.validate(context.getApplicationUser(), call, clause);
            if (errors != null && errors.hasAnyErrors()) {
                throw new SearchException(String.join(" ", errors.getErrorMessages()));
            }
            for (QueryLiteral literal : function.getValues(context, call, clause)) {
                if (!literal.isEmpty()) {
                    result.add(normal(literal.getLongValue() != null ? literal.getLongValue() : literal.getStringValue()));
                }
            }
        } else if (!(operand instanceof EmptyOperand)) {
            throw new IllegalArgumentException("Unsupported operand " + operand);
        }
        return result;
    }

    private static boolean intersects(List<String> actual, List<String> wanted) {
        return actual.stream().anyMatch(wanted::contains);
    }

    /** "~": some wanted text whose every word occurs in one of the values (a trailing * as a prefix search). */
    private static boolean contains(List<String> actual, List<String> wanted) {
        for (String w : wanted) {
            String[] words = w.replace("*", " ").replace("?", " ").trim().split("\\s+");
            if (actual.stream().anyMatch(a -> java.util.Arrays.stream(words).allMatch(a::contains))) {
                return true;
            }
        }
        return false;
    }

    static boolean isDateField(String field) {
        switch (field) {
            case "created":
            case "createddate":
            case "updated":
            case "updateddate":
            case "duedate":
            case "due":
            case "resolutiondate":
            case "resolved":
                return true;
            default:
                return false;
        }
    }

    /** Date operands in the form the issue's dates are compared in; a value that is no date stays as it is. */
    private List<String> dates(List<String> wanted) {
        if (dates == null) {
            return wanted;
        }
        List<String> result = new ArrayList<>();
        for (String w : wanted) {
            Date date = dates.convertToDate(w);
            result.add(date == null ? w : formatDate(date));
        }
        return result;
    }

    /** The text an issue's date is compared as. */
    static String formatDate(Date date) {
        return new java.text.SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * Two values are compared as whole numbers when both are integer text, and as lower-case text
     * otherwise. So "9" < "10", but "v9" > "v10". The host orders priorities and versions by their
     * rank instead, whereas here "priority > medium" compares the names and ids as plain text.
     */
    private static boolean compare(List<String> actual, List<String> wanted, String operator) {
        for (String a : actual) {
            for (String w : wanted) {
                int c = a.matches("-?\\d+") && w.matches("-?\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(w)) : a.compareTo(w);
                if (operator.equals("<") && c < 0 || operator.equals("<=") && c <= 0
                        || operator.equals(">") && c > 0 || operator.equals(">=") && c >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String normal(Object value) {
        return value == null ? "" : value.toString().toLowerCase(Locale.ROOT);
    }

    /** The values of an issue's field, lower-cased: names, keys and ids alike, so that either matches. */
    List<String> values(Issue issue, String field) {
        List<Object> raw = new ArrayList<>();
        switch (field) {
            case "id":
            case "key":
            case "issue":
            case "issuekey":
                raw.add(issue.getId());
                raw.add(issue.getKey());
                break;
            case "project":
                if (issue.getProjectObject() != null) {
                    raw.add(issue.getProjectObject().getId());
                    raw.add(issue.getProjectObject().getKey());
                    raw.add(issue.getProjectObject().getName());
                }
                break;
            case "type":
            case "issuetype":
                constant(raw, issue.getIssueType());
                break;
            case "status":
                constant(raw, issue.getStatus());
                break;
            case "priority":
                constant(raw, issue.getPriority());
                break;
            case "resolution":
                constant(raw, issue.getResolution());
                break;
            case "summary":
                raw.add(issue.getSummary());
                break;
            case "description":
                raw.add(issue.getDescription());
                break;
            case "environment":
                raw.add(issue.getEnvironment());
                break;
            // The host's text field also covers the environment, comments and text custom fields.
            // Here it covers only the summary and the description.
            case "text":
                raw.add(issue.getSummary());
                raw.add(issue.getDescription());
                break;
            case "assignee":
                user(raw, issue.getAssignee());
                break;
            case "reporter":
                user(raw, issue.getReporter());
                break;
            case "labels":
                for (Label label : issue.getLabels()) {
                    raw.add(label.getLabel());
                }
                break;
            case "component":
            case "components":
                for (ProjectComponent component : issue.getComponents()) {
                    raw.add(component.getId());
                    raw.add(component.getName());
                }
                break;
            case "fixversion":
                versions(raw, issue.getFixVersions());
                break;
            case "affectedversion":
                versions(raw, issue.getAffectedVersions());
                break;
            case "created":
            case "createddate":
                date(raw, issue.getCreated());
                break;
            case "updated":
            case "updateddate":
                date(raw, issue.getUpdated());
                break;
            case "duedate":
            case "due":
                date(raw, issue.getDueDate());
                break;
            case "resolutiondate":
            case "resolved":
                date(raw, issue.getResolutionDate());
                break;
            default:
                raw.addAll(customValues.apply(issue, field));
        }
        List<String> result = new ArrayList<>();
        for (Object value : raw) {
            if (value != null && !value.toString().isEmpty()) {
                result.add(normal(value));
            }
        }
        return result;
    }

    private static void constant(List<Object> raw, IssueConstant constant) {
        if (constant != null) {
            raw.add(constant.getId());
            raw.add(constant.getName());
        }
    }

    /**
     * Only the user key and the user name are matched here. The host's user clauses also resolve a
     * user given by full name or e-mail address.
     */
    private static void user(List<Object> raw, ApplicationUser user) {
        if (user != null) {
            raw.add(user.getKey());
            raw.add(user.getUsername());
        }
    }

    private static void versions(List<Object> raw, Collection<Version> versions) {
        for (Version version : versions == null ? Collections.<Version>emptyList() : versions) {
            raw.add(version.getId());
            raw.add(version.getName());
        }
    }

    private static void date(List<Object> raw, Date date) {
        if (date != null) {
            raw.add(formatDate(date));
        }
    }
}
