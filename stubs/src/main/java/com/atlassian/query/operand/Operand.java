package com.atlassian.query.operand;

/** Stand-in for the host's Operand (the issue-tracker host is served by no registry). */
public interface Operand {
    String getName();

    /** The operand as JQL text. */
    String getDisplayString();
}
