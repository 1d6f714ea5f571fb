package com.atlassian.jira.project.version;

/** Stand-in for the host's Version (the issue-tracker host is served by no registry). */
public interface Version {
    Long getId();
    String getName();
    Long getProjectId();
}
