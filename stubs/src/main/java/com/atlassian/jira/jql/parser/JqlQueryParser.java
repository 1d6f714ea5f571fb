package com.atlassian.jira.jql.parser;

/** Stand-in for the host's JqlQueryParser (the issue-tracker host is served by no registry). */
public interface JqlQueryParser {
}
