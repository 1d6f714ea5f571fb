package com.atlassian.jira.web.component;

/** Stand-in for the host's IssuePage (the issue-tracker host is served by no registry). */
public interface IssuePage {
}
