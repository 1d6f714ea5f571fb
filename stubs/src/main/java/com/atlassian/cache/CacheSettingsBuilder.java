package com.atlassian.cache;

/** Stand-in for the host's CacheSettingsBuilder (the issue-tracker host is served by no registry). */
public class CacheSettingsBuilder {
}
