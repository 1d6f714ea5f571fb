// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.List;

/** Stand-in for the host's TerminalClause (the issue-tracker host is served by no registry): "field operator operand". */
public class TerminalClause implements Clause {
    private final String name;
    private final Operator operator;
    private final Operand operand;

    public TerminalClause(String name, Operator operator, Operand operand) {
        this.name = name;
        this.operator = operator;
        this.operand = operand;
    }

    public String getName() {
        return name;
    }

    public Operator getOperator() {
        return operator;
    }

    public Operand getOperand() {
        return operand;
    }

    public List<Clause> getClauses() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return JqlText.field(name) + " " + operator.getDisplayString() + " " + operand.getDisplayString();
    }
}
