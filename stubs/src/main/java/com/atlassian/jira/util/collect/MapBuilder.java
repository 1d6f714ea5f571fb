package com.atlassian.jira.util.collect;

/** Stand-in for the host's MapBuilder (the issue-tracker host is served by no registry). */
public class MapBuilder<T, S> {
}
