package com.atlassian.jira.bc.project.component;

/** Stand-in for the host's ProjectComponent (the issue-tracker host is served by no registry). */
public interface ProjectComponent {
    Long getId();
    String getName();
    Long getProjectId();
}
