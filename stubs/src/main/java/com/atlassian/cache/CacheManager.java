package com.atlassian.cache;

/** Stand-in for the host's CacheManager (the issue-tracker host is served by no registry). */
public interface CacheManager {

	/** The cache of that name, made with the loader and settings when it does not exist yet. */
	<K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
