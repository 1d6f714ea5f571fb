// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

/** Stand-in for the host's NotClause (the issue-tracker host is served by no registry): the negation of one clause. */
public class NotClause implements Clause {
    public static final String NOT_CLAUSE_NAME = "NOT";

    private final Clause subClause;

    public NotClause(Clause subClause) {
        this.subClause = subClause;
    }

    public Clause getSubClause() {
        return subClause;
    }

    public String getName() {
        return NOT_CLAUSE_NAME;
    }

    public List<Clause> getClauses() {
        return Collections.singletonList(subClause);
    }

    @Override
    public String toString() {
        return "NOT " + JqlText.wrap(subClause, 3);
    }
}
