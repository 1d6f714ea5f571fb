package com.atlassian.query.clause;

/** Stand-in for the host's TerminalClause (the issue-tracker host is served by no registry). */
public interface TerminalClause {
}
