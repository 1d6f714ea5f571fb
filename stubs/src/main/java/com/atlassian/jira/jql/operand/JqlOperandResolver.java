// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

/** Stand-in for the host's JqlOperandResolver (the issue-tracker host is served by no registry). */
public interface JqlOperandResolver {
    /** Whether the operand is known to the search (a value, a list, EMPTY or a registered function). */
    boolean isValidOperand(Operand operand);
}
