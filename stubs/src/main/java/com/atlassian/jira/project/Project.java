// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

/** Stand-in for the host's Project (the issue-tracker host is served by no registry). */
public interface Project {
    Long getId();
    String getKey();
    String getName();
    Collection<ProjectComponent> getComponents();
    Collection<Version> getVersions();
}
