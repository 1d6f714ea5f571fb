// Stands in for the host's user project history: the project each user last browsed (a project or issue page).
package standin.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public class HostProjectHistory {
    private final Map<String, Long> current = new ConcurrentHashMap<>();

    public void addProjectToHistory(ApplicationUser user, Project project) {
        if (user != null && project != null) {
            current.put(user.getKey(), project.getId());
        }
    }

    /** The id of the project the user last browsed, or null. */
    public Long getCurrentProjectId(ApplicationUser user) {
        return user == null ? null : current.get(user.getKey());
    }
}
