package com.atlassian.jira.jql.builder;

/** Stand-in for the host's JqlQueryBuilder (the issue-tracker host is served by no registry). */
public class JqlQueryBuilder {
}
