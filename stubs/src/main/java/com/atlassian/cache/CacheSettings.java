package com.atlassian.cache;

/** Stand-in for the host's CacheSettings (the issue-tracker host is served by no registry): how a cache behaves; null means the default. */
public final class CacheSettings {

	private final Long expireAfterAccessMillis;
	private final Boolean remote;
	private final Boolean flushable;

	CacheSettings(Long expireAfterAccessMillis, Boolean remote, Boolean flushable) {
		this.expireAfterAccessMillis = expireAfterAccessMillis;
		this.remote = remote;
		this.flushable = flushable;
	}

	/** Milliseconds an unread entry is kept, or null for ever. */
	public Long getExpireAfterAccess() {
		return expireAfterAccessMillis;
	}

	public Boolean getRemote() {
		return remote;
	}

	public Boolean getFlushable() {
		return flushable;
	}
}
