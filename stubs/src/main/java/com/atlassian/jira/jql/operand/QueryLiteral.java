package com.atlassian.jira.jql.operand;

/** Stand-in for the host's QueryLiteral (the issue-tracker host is served by no registry). */
public class QueryLiteral {
}
