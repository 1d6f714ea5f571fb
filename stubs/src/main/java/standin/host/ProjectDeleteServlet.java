// Stands in for the host's project delete action: /secure/project/DeleteProject.jspa?pid=<id> removes the
// project and its issues (plug-in filters on that path run around it).
package standin.host;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.project.Project;

import standin.issue.HostIssueManager;
import standin.issue.HostProjects;

/**
 * Deletes on any request method and at once, with no confirmation step and no check that the user
 * may administer projects, unlike the host's action; the project's issues are removed first, with
 * no events dispatched.
 */
public class ProjectDeleteServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HostProjects projects = (HostProjects) ComponentAccessor.getProjectManager();
        Project project;
        try {
            project = projects.getProjectObj(Long.valueOf(request.getParameter("pid")));
        } catch (NumberFormatException e) {
            project = null;
        }
        if (project == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No project " + request.getParameter("pid"));
            return;
        }
        HostIssueManager issues = (HostIssueManager) ComponentAccessor.getIssueManager();
        for (Long id : new ArrayList<>(issues.getIssueIdsForProject(project.getId()))) {
            issues.deleteIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issues.getIssueObject(id),
                    EventDispatchOption.DO_NOT_DISPATCH, false);
        }
        projects.removeProject(project.getId());
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write("Project " + project.getKey() + " deleted");
    }
}
