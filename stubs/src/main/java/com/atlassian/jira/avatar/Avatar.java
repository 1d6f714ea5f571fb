package com.atlassian.jira.avatar;

/** Stand-in for the host's Avatar (the issue-tracker host is served by no registry). */
public interface Avatar {
}
