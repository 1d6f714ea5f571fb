package com.atlassian.jira.jql.operand;

/** Stand-in for the host's JqlOperandResolver (the issue-tracker host is served by no registry). */
public interface JqlOperandResolver {
}
