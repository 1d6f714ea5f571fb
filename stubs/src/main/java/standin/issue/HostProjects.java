// Stands in for the host's projects with their versions and components, issue type schemes and (empty) security levels.
package standin.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

public class HostProjects implements ProjectManager, VersionManager, ProjectComponentManager, IssueTypeSchemeManager,
        IssueSecurityLevelManager {
    private final ConstantsManager constants;
    private final Map<Long, HostProject> projects = new LinkedHashMap<>();
    private final Map<Long, HostVersion> versions = new LinkedHashMap<>();
    private final Map<Long, HostComponent> components = new LinkedHashMap<>();
    private long nextProjectId = 10000;
    private long nextVersionId = 10000;
    private long nextComponentId = 10000;

    public HostProjects(ConstantsManager constants) {
        this.constants = constants;
    }

    public synchronized Project createProject(String key, String name) {
        if (getProjectObjByKey(key) != null) {
            throw new IllegalArgumentException("A project with the key '" + key + "' exists already.");
        }
        HostProject project = new HostProject(this, nextProjectId++, key, name);
        projects.put(project.getId(), project);
        return project;
    }

    /** The host's project delete: the project with its versions and components. */
    public synchronized void removeProject(Long id) {
        projects.remove(id);
        versions.values().removeIf(v -> id.equals(v.getProjectId()));
        components.values().removeIf(c -> id.equals(c.getProjectId()));
    }

    public synchronized Version createVersion(Long projectId, String name) {
        HostVersion version = new HostVersion(nextVersionId++, name, projectId);
        versions.put(version.getId(), version);
        return version;
    }

    public synchronized ProjectComponent createComponent(Long projectId, String name) {
        HostComponent component = new HostComponent(nextComponentId++, name, projectId);
        components.put(component.getId(), component);
        return component;
    }

    @Override
    public synchronized Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    @Override
    public synchronized Project getProjectObjByKey(String key) {
        for (HostProject p : projects.values()) {
            if (p.getKey().equals(key)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The host finds a project by a key it used to have as well as by its current key; keys never
     * change here, so this lookup and the one by key give the same result.
     */
    @Override
    public Project getProjectByCurrentKey(String key) {
        return getProjectObjByKey(key);
    }

    @Override
    public synchronized Project getProjectObjByName(String name) {
        for (HostProject p : projects.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public synchronized List<Project> getProjectObjects() {
        return new ArrayList<>(projects.values());
    }

    @Override
    public List<Project> getProjects() {
        return getProjectObjects();
    }

    @Override
    public synchronized Version getVersion(Long id) {
        return id == null ? null : versions.get(id);
    }

    @Override
    public synchronized List<Version> getVersions(Long projectId) {
        List<Version> found = new ArrayList<>();
        for (HostVersion v : versions.values()) {
            if (v.getProjectId().equals(projectId)) {
                found.add(v);
            }
        }
        return found;
    }

    @Override
    public synchronized Collection<Version> getVersionsByName(String name) {
        List<Version> found = new ArrayList<>();
        for (HostVersion v : versions.values()) {
            if (v.getName().equalsIgnoreCase(name)) {
                found.add(v);
            }
        }
        return found;
    }

    @Override
    public synchronized Collection<Version> getAllVersions() {
        return new ArrayList<>(versions.values());
    }

    /** No version is archived here, so includeArchived changes nothing. */
    @Override
    public Collection<Version> getAllVersionsForProjects(Collection<Project> projects, boolean includeArchived) {
        List<Version> found = new ArrayList<>();
        if (projects != null) {
            for (Project p : projects) {
                found.addAll(getVersions(p.getId()));
            }
        }
        return found;
    }

    @Override
    public synchronized ProjectComponent getProjectComponent(Long id) {
        return id == null ? null : components.get(id);
    }

    @Override
    public synchronized Collection<ProjectComponent> findAllForProject(Long projectId) {
        List<ProjectComponent> found = new ArrayList<>();
        for (HostComponent c : components.values()) {
            if (c.getProjectId().equals(projectId)) {
                found.add(c);
            }
        }
        return found;
    }

    /** Every project uses every issue type. */
    @Override
    public Collection<IssueType> getIssueTypesForProject(Project project) {
        return constants.getAllIssueTypeObjects();
    }

    @Override
    public Collection<IssueSecurityLevel> getIssueSecurityLevelsByName(String name) {
        return Collections.emptyList();
    }

    /** No issue security levels in this host. */
    @Override
    public IssueSecurityLevel getSecurityLevel(Long id) {
        return null;
    }

    public static final class HostProject implements Project {
        private final HostProjects projects;
        private final Long id;
        private final String key;
        private final String name;

        HostProject(HostProjects projects, Long id, String key, String name) {
            this.projects = projects;
            this.id = id;
            this.key = key;
            this.name = name;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Collection<ProjectComponent> getComponents() {
            return projects.findAllForProject(id);
        }

        @Override
        public Collection<Version> getVersions() {
            return projects.getVersions(id);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof HostProject && id.equals(((HostProject) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A version or component: a named part of one project. */
    abstract static class ProjectPart {
        private final Long id;
        private final String name;
        private final Long projectId;

        ProjectPart(Long id, String name, Long projectId) {
            this.id = id;
            this.name = name;
            this.projectId = projectId;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Long getProjectId() {
            return projectId;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && id.equals(((ProjectPart) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final class HostVersion extends ProjectPart implements Version {
        HostVersion(Long id, String name, Long projectId) {
            super(id, name, projectId);
        }
    }

    public static final class HostComponent extends ProjectPart implements ProjectComponent {
        HostComponent(Long id, String name, Long projectId) {
            super(id, name, projectId);
        }
    }
}
