package com.atlassian.jira.util.collect;

/** Stand-in for the host's CollectionBuilder (the issue-tracker host is served by no registry). */
public class CollectionBuilder<T> {
}
