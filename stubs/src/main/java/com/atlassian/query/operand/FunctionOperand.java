package com.atlassian.query.operand;

/** Stand-in for the host's FunctionOperand (the issue-tracker host is served by no registry). */
public interface FunctionOperand {
}
