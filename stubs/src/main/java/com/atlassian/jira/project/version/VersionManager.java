// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

import java.util.Collection;
import java.util.List;

/** Stand-in for the host's VersionManager (the issue-tracker host is served by no registry). */
public interface VersionManager {
    Version getVersion(Long id);
    List<Version> getVersions(Long projectId);
    Collection<Version> getVersionsByName(String name);
    Collection<Version> getAllVersions();
    Collection<Version> getAllVersionsForProjects(Collection<Project> projects, boolean includeArchived);
}
