package com.atlassian.jira.jql.validator;

/** Stand-in for the host's NumberOfArgumentsValidator (the issue-tracker host is served by no registry). */
public class NumberOfArgumentsValidator {
}
