package com.atlassian.cache;

/** Stand-in for the host's Cache (the issue-tracker host is served by no registry). */
public interface Cache<T, S> {
}
