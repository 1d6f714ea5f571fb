package com.atlassian.plugin.web;

/** Stand-in for the host's Condition (the issue-tracker host is served by no registry). */
public interface Condition {
}
