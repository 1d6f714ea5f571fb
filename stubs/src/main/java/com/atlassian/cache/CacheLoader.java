package com.atlassian.cache;

/** Stand-in for the host's CacheLoader (the issue-tracker host is served by no registry). */
public interface CacheLoader<T, S> {
}
