// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Stand-in for the host's OrClause (the issue-tracker host is served by no registry): all children joined by OR. */
public class OrClause implements Clause {
    public static final String OR_CLAUSE_NAME = "OR";

    private final List<Clause> clauses;

    public OrClause(Clause... clauses) {
        this(Arrays.asList(clauses));
    }

    public OrClause(Collection<? extends Clause> clauses) {
        if (clauses.isEmpty()) {
            throw new IllegalArgumentException("a OR clause needs at least one child");
        }
        this.clauses = Collections.unmodifiableList(new ArrayList<Clause>(clauses));
    }

    public String getName() {
        return OR_CLAUSE_NAME;
    }

    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public String toString() {
        return JqlText.join(clauses, "OR", 1);
    }
}
