package com.atlassian.query.operand;

/** Stand-in for the host's EmptyOperand (the issue-tracker host is served by no registry). */
public final class EmptyOperand implements Operand {
    public static final String OPERAND_NAME = "EMPTY";
    public static final EmptyOperand EMPTY = new EmptyOperand();

    public String getName() {
        return OPERAND_NAME;
    }

    public String getDisplayString() {
        return OPERAND_NAME;
    }

    @Override
    public String toString() {
        return OPERAND_NAME;
    }
}
