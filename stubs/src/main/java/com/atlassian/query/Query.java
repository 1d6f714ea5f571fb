// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

/** Stand-in for the host's Query (the issue-tracker host is served by no registry): a where clause tree and an ORDER BY. */
public class Query {
    private final Clause whereClause;
    private final OrderBy orderByClause;
    private final String queryString;

    public Query(Clause whereClause) {
        this(whereClause, OrderBy.NO_ORDER, null);
    }

    public Query(Clause whereClause, OrderBy orderByClause, String queryString) {
        this.whereClause = whereClause;
        this.orderByClause = orderByClause == null ? OrderBy.NO_ORDER : orderByClause;
        this.queryString = queryString;
    }

    /** The where clause, or null for a query matching all issues. */
    public Clause getWhereClause() {
        return whereClause;
    }

    public OrderBy getOrderByClause() {
        return orderByClause;
    }

    /** The JQL text the query was parsed from, or else the text of its tree. */
    public String getQueryString() {
        return queryString != null ? queryString : toString();
    }

    @Override
    public String toString() {
        String where = whereClause == null ? "" : whereClause.toString();
        String order = orderByClause.toString();
        return where.isEmpty() || order.isEmpty() ? where + order : where + " " + order;
    }
}
