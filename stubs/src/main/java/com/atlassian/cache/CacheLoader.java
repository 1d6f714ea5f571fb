package com.atlassian.cache;

/** Stand-in for the host's CacheLoader (the issue-tracker host is served by no registry): computes a cache's missing value. */
public interface CacheLoader<K, V> {

	V load(K key);
}
