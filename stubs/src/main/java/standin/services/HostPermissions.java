// Stands in for the host's permission schemes: administrators hold every permission, other users the everyday
// project permissions, anonymous none; project roles with fixed members in every project.
package standin.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

public class HostPermissions implements PermissionManager, GlobalPermissionManager, ProjectRoleManager {
    /** What users outside the administrators' group hold in every project. */
    private static final Set<ProjectPermissionKey> EVERYDAY = new HashSet<>(Arrays.asList(
            ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
            ProjectPermissions.ASSIGN_ISSUES, ProjectPermissions.ASSIGNABLE_USER));
    private static final Set<Integer> EVERYDAY_IDS = new HashSet<>(Arrays.asList(
            Permissions.BROWSE, Permissions.CREATE_ISSUE, Permissions.EDIT_ISSUE, Permissions.ASSIGN_ISSUE,
            Permissions.ASSIGNABLE_USER));

    private final HostUsers users;
    private final Supplier<ProjectManager> projects;
    private final Map<Long, Role> roles = new LinkedHashMap<>();

    public HostPermissions(HostUsers users, Supplier<ProjectManager> projects) {
        this.users = users;
        this.projects = projects;
    }

    /** Adds a project role whose members (user names) play it in every project. */
    public synchronized ProjectRole addRole(Long id, String name, String... members) {
        Role role = new Role(id, name, new HashSet<>(Arrays.asList(members)));
        roles.put(id, role);
        return role;
    }

    private boolean isAdministrator(ApplicationUser user) {
        return users.isUserInGroup(user, HostUsers.ADMINISTRATORS);
    }

    private boolean holds(ProjectPermissionKey key, ApplicationUser user) {
        return user != null && (isAdministrator(user) || EVERYDAY.contains(key));
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        // The issue only has to be non-null: its project and any issue security level are not
        // looked at, unlike Jira, where the permission scheme of the issue's project decides.
        return issue != null && holds(permissionKey, user);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        return project != null && holds(permissionKey, user);
    }

    @Override
    public boolean hasPermission(int permissionId, Issue issue, ApplicationUser user) {
        return issue != null && user != null && (isAdministrator(user) || EVERYDAY_IDS.contains(permissionId));
    }

    @Override
    public Collection<Project> getProjects(ProjectPermissionKey permissionKey, ApplicationUser user) {
        ProjectManager manager = projects.get();
        List<Project> found = new ArrayList<>();
        // Projects are not checked one by one as Jira checks each project's permission scheme, so
        // either every project comes back or none.
        if (manager != null && holds(permissionKey, user)) {
            found.addAll(manager.getProjectObjects());
        }
        return found;
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        if (GlobalPermissionKey.USE.equals(permissionKey)) {
            return user != null;
        }
        return isAdministrator(user);
    }

    @Override
    public synchronized Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(roles.values());
    }

    @Override
    public synchronized ProjectRole getProjectRole(Long id) {
        return roles.get(id);
    }

    @Override
    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
        if (user == null || projectRole == null) {
            return false;
        }
        // The project argument is ignored: a role has the same members in every project, unlike
        // Jira, where role members are set for each project separately.
        Role role = getRoleOf(projectRole.getId());
        return role != null && role.members.contains(user.getKey());
    }

    private synchronized Role getRoleOf(Long id) {
        return roles.get(id);
    }

    static final class Role implements ProjectRole {
        private final Long id;
        private final String name;
        /** User keys. */
        private final Set<String> members = new HashSet<>();

        Role(Long id, String name, Set<String> memberNames) {
            this.id = id;
            this.name = name;
            for (String member : memberNames) {
                members.add(member.toLowerCase(java.util.Locale.ROOT));
            }
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProjectRole && id.equals(((ProjectRole) o).getId());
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
}
