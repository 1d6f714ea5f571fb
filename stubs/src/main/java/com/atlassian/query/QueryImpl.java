// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

/** Stand-in for the host's QueryImpl (the issue-tracker host is served by no registry): a query built from a where clause and an ORDER BY. */
public class QueryImpl extends Query {

    public QueryImpl(Clause whereClause, OrderBy orderByClause, String queryString) {
        super(whereClause, orderByClause, queryString);
    }
}
