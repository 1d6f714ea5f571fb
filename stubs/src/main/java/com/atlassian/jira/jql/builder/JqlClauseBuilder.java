// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the host's JqlClauseBuilder (the issue-tracker host is served by no registry). Clauses are joined by the operator set
 * with and()/or() before them (or by the default one); AND binds tighter than OR; sub()/endsub()
 * bracket a group. The result is a plain clause tree.
 */
public class JqlClauseBuilder {
    private static final String AND = "AND";
    private static final String OR = "OR";

    /** One bracket level: its clauses and the operators between them. */
    private static final class Level {
        final List<Clause> clauses = new ArrayList<Clause>();
        final List<String> operators = new ArrayList<String>();
        String pending;
    }

    private final JqlQueryBuilder parent;
    private final Deque<Level> levels = new ArrayDeque<Level>();
    private String defaultOperator;

    JqlClauseBuilder(JqlQueryBuilder parent, Query query) {
        this.parent = parent;
        levels.push(new Level());
        if (query != null && query.getWhereClause() != null) {
            add(query.getWhereClause());
        }
    }

    public JqlClauseBuilder defaultAnd() {
        defaultOperator = AND;
        return this;
    }

    public JqlClauseBuilder and() {
        return operator(AND);
    }

    public JqlClauseBuilder or() {
        return operator(OR);
    }

    public JqlClauseBuilder sub() {
        Level level = new Level();
        levels.push(level);
        return this;
    }

    public JqlClauseBuilder endsub() {
        if (levels.size() < 2) {
            throw new IllegalStateException("endsub() without sub()");
        }
        Clause group = combine(levels.pop());
        if (group != null) {
            add(group);
        }
        return this;
    }

    public JqlClauseBuilder project(String... projectKeys) {
        return add(terminal("project", projectKeys));
    }

    public JqlClauseBuilder project(Long... projectIds) {
        if (projectIds.length == 1) {
            return add(new TerminalClause("project", Operator.EQUALS, new SingleValueOperand(projectIds[0])));
        }
        return add(new TerminalClause("project", Operator.IN, new MultiValueOperand(projectIds)));
    }

    public JqlClauseBuilder issueType(String... issueTypes) {
        return add(terminal("issuetype", issueTypes));
    }

    public JqlClauseBuilder issue(String... issueKeys) {
        return add(terminal("issuekey", issueKeys));
    }

    /** Adds a whole clause, kept as one operand of the operators around it. */
    public JqlClauseBuilder addClause(Clause clause) {
        return add(clause);
    }

    public JqlClauseBuilder unresolved() {
        return add(new TerminalClause("resolution", Operator.IS, EmptyOperand.EMPTY));
    }

    /** The where clause built so far, or null when it is empty. */
    public Clause buildClause() {
        if (levels.size() != 1) {
            throw new IllegalStateException("sub() without endsub()");
        }
        return combine(levels.peek());
    }

    public Query buildQuery() {
        return parent != null ? parent.buildQuery() : new Query(buildClause());
    }

    private static TerminalClause terminal(String field, String[] values) {
        if (values.length == 1) {
            return new TerminalClause(field, Operator.EQUALS, new SingleValueOperand(values[0]));
        }
        return new TerminalClause(field, Operator.IN, new MultiValueOperand(values));
    }

    private JqlClauseBuilder operator(String operator) {
        Level level = levels.peek();
        // an operator before the first clause of a level joins nothing and is dropped
        level.pending = level.clauses.isEmpty() ? null : operator;
        return this;
    }

    private JqlClauseBuilder add(Clause clause) {
        Level level = levels.peek();
        if (!level.clauses.isEmpty()) {
            String operator = level.pending != null ? level.pending : defaultOperator;
            if (operator == null) {
                throw new IllegalStateException("no operator between clauses: call and() or or()");
            }
            level.operators.add(operator);
        }
        level.clauses.add(clause);
        level.pending = null;
        return this;
    }

    /** Folds a level into one clause: AND runs first, then OR across them. */
    private static Clause combine(Level level) {
        if (level.clauses.isEmpty()) {
            return null;
        }
        List<Clause> orParts = new ArrayList<Clause>();
        List<Clause> andRun = new ArrayList<Clause>();
        andRun.add(level.clauses.get(0));
        for (int i = 1; i < level.clauses.size(); i++) {
            if (OR.equals(level.operators.get(i - 1))) {
                orParts.add(andRun.size() == 1 ? andRun.get(0) : new AndClause(andRun));
                andRun = new ArrayList<Clause>();
            }
            andRun.add(level.clauses.get(i));
        }
        orParts.add(andRun.size() == 1 ? andRun.get(0) : new AndClause(andRun));
        return orParts.size() == 1 ? orParts.get(0) : new OrClause(orParts);
    }
}
