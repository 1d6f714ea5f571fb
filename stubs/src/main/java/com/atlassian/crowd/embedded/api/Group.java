package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's Group (the issue-tracker host is served by no registry). */
public interface Group {

	String getName();
}
