package com.atlassian.cache;

/** Stand-in for the host's Cache (the issue-tracker host is served by no registry). */
public interface Cache<K, V> {

	/** The cached value, loaded through the cache's loader when missing. */
	V get(K key);
}
