// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/** Stand-in for the host's CacheSettingsBuilder (the issue-tracker host is served by no registry). */
public class CacheSettingsBuilder {

	private Long expireAfterAccessMillis;
	private Boolean remote;
	private Boolean flushable;

	public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit unit) {
		this.expireAfterAccessMillis = unit.toMillis(expireAfter);
		return this;
	}

	/** Shared by the nodes of a cluster. */
	public CacheSettingsBuilder remote() {
		this.remote = Boolean.TRUE;
		return this;
	}

	/** Emptied when the host flushes all caches. */
	public CacheSettingsBuilder flushable() {
		this.flushable = Boolean.TRUE;
		return this;
	}

	public CacheSettings build() {
		return new CacheSettings(expireAfterAccessMillis, remote, flushable);
	}
}
