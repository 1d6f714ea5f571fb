package com.atlassian.query;

/** Stand-in for the host's Query (the issue-tracker host is served by no registry). */
public class Query {
}
