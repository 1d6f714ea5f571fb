// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.project;

import java.util.List;

/** Stand-in for the host's ProjectManager (the issue-tracker host is served by no registry). */
public interface ProjectManager {
    Project getProjectObj(Long id);
    Project getProjectObjByKey(String key);
    Project getProjectByCurrentKey(String key);
    Project getProjectObjByName(String name);
    List<Project> getProjectObjects();
    List<Project> getProjects();
}
