// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.bc.project.component;

import java.util.Collection;

/** Stand-in for the host's ProjectComponentManager (the issue-tracker host is served by no registry). */
public interface ProjectComponentManager {
    ProjectComponent getProjectComponent(Long id);
    Collection<ProjectComponent> findAllForProject(Long projectId);
}
