package com.atlassian.jira.util;

/** Stand-in for the host's Predicate (the issue-tracker host is served by no registry). */
public interface Predicate<T> {
    boolean evaluate(T input);
}
