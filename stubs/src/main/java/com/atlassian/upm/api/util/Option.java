package com.atlassian.upm.api.util;

/** Stand-in for the host's Option (the issue-tracker host is served by no registry). */
public interface Option<T> {
}
