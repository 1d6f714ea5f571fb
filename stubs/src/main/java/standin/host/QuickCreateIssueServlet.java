// Stands in for the host's quick create action: /secure/QuickCreateIssue.jspa creates an issue from the request
// parameters pid, issuetype, summary, description (plug-in filters on that path run around it) and answers JSON
// with the new issue's key.
package standin.host;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

/**
 * Creates the issue directly through the issue manager on POST. Unlike the host's action, it does
 * not check the create permission or any required field other than project, type and summary, and
 * any failure comes back as a 400 carrying the exception's message.
 */
public class QuickCreateIssueServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Project project;
        try {
            project = ComponentAccessor.getProjectManager().getProjectObj(Long.valueOf(request.getParameter("pid")));
        } catch (NumberFormatException e) {
            project = null;
        }
        IssueType type = (IssueType) ComponentAccessor.getConstantsManager()
                .getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), request.getParameter("issuetype"));
        String summary = request.getParameter("summary");
        if (project == null || type == null || summary == null || summary.trim().isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "pid, issuetype and summary are required");
            return;
        }
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        MutableIssue issue = ComponentAccessor.getIssueFactory().getIssue();
        issue.setProjectObject(project);
        issue.setIssueType(type);
        issue.setSummary(summary);
        issue.setDescription(request.getParameter("description"));
        issue.setReporter(user);
        Issue created;
        try {
            created = ComponentAccessor.getIssueManager().createIssueObject(user, issue);
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("issueKey", created.getKey()).put("issueId", created.getId()).toString());
    }
}
