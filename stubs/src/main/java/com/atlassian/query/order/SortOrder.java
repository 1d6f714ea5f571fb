package com.atlassian.query.order;

/** Stand-in for the host's SortOrder (the issue-tracker host is served by no registry). */
public enum SortOrder {
    ASC, DESC
}
