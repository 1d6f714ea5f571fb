package com.atlassian.query.operator;

/** Stand-in for the host's Operator (the issue-tracker host is served by no registry). */
public enum Operator {
    EQUALS("="), NOT_EQUALS("!="), IN("in"), NOT_IN("not in"), LIKE("~"), NOT_LIKE("!~"),
    IS("is"), IS_NOT("is not"), GREATER_THAN(">"), GREATER_THAN_EQUALS(">="),
    LESS_THAN("<"), LESS_THAN_EQUALS("<=");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
