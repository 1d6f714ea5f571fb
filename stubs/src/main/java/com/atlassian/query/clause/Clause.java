// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query.clause;

import java.util.List;

/** Stand-in for the host's Clause (the issue-tracker host is served by no registry): a node of a JQL where tree. */
public interface Clause {
    String getName();

    /** The child clauses; empty for a terminal clause. */
    List<Clause> getClauses();
}
