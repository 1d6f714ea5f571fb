package com.atlassian.configurable;

/** Stand-in for the host's ValuesGenerator (the issue-tracker host is served by no registry). */
public interface ValuesGenerator<T> {
}
