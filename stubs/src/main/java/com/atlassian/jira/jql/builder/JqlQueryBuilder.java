// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.OrderBy;

/** Stand-in for the host's JqlQueryBuilder (the issue-tracker host is served by no registry): builds a Query from a where clause and an ORDER BY. */
public class JqlQueryBuilder {
    private final JqlClauseBuilder where;
    private final OrderBy orderBy;

    private JqlQueryBuilder(Query query) {
        this.where = new JqlClauseBuilder(this, query);
        this.orderBy = query == null ? OrderBy.NO_ORDER : query.getOrderByClause();
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder(null);
    }

    public static JqlQueryBuilder newBuilder(Query query) {
        return new JqlQueryBuilder(query);
    }

    /** A clause builder that stands alone; its buildQuery() gives a query without ORDER BY. */
    public static JqlClauseBuilder newClauseBuilder() {
        return new JqlClauseBuilder(null, null);
    }

    /** A clause builder starting from the where clause of the query (which may be null). */
    public static JqlClauseBuilder newClauseBuilder(Query query) {
        return new JqlClauseBuilder(null, query);
    }

    public JqlClauseBuilder where() {
        return where;
    }

    public Query buildQuery() {
        return new Query(where.buildClause(), orderBy, null);
    }
}
