package com.atlassian.jira.issue.fields.util;

/** Stand-in for the host's FieldPredicates (the issue-tracker host is served by no registry). */
public class FieldPredicates {
}
