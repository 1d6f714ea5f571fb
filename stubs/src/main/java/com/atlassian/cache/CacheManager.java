package com.atlassian.cache;

/** Stand-in for the host's CacheManager (the issue-tracker host is served by no registry). */
public interface CacheManager {
}
