// Stands in for the host's issue and project pages: /browse/<ISSUE-KEY> and /browse/<PROJECT-KEY> (or /projects/<KEY>) show the
// plug-in's web panels (behind their conditions, with their context providers), issue tab panels and custom-field values.
package standin.host;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;

public class PageServlet extends HttpServlet {
    private static final String ISSUE_LOCATIONS = "atl.jira.view.issue";

    private final Host host;

    public PageServlet(Host host) {
        this.host = host;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String key = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        Issue issue = key.contains("-") ? ComponentAccessor.getIssueManager().getIssueObject(key) : null;
        Project project = issue != null ? issue.getProjectObject() : ComponentAccessor.getProjectManager().getProjectObjByKey(key);
        if (project == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No issue or project " + key);
            return;
        }
        if (issue == null && request.getParameter("projectKey") == null) {
            // The host's project pages name their project in the projectKey parameter the panels read.
            String query = request.getQueryString() == null ? "" : "&" + request.getQueryString();
            response.sendRedirect(request.getRequestURI() + "?projectKey=" + project.getKey() + query);
            return;
        }
        ComponentAccessor.getComponent(standin.services.HostProjectHistory.class).addProjectToHistory(user, project);
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("project", project);
        if (issue != null) {
            context.put("issue", issue);
        }
        context.put("helper", new JiraHelper(request, project, context));
        StringBuilder page = new StringBuilder("<html><body>\n");
        if (issue != null) {
            page.append("<h1>").append(escape(issue.getKey())).append(" ").append(escape(issue.getSummary())).append("</h1>\n");
            page.append("<p>Type: ").append(escape(issue.getIssueType() == null ? "" : issue.getIssueType().getName())).append("</p>\n");
            appendCustomFields(page, issue);
            appendTabPanels(page, issue, user);
        } else {
            page.append("<h1>").append(escape(project.getKey())).append(" ").append(escape(project.getName())).append("</h1>\n");
        }
        // A project page link names the project page panel it shows (selectedItem: the panel's location).
        String selectedItem = issue == null ? request.getParameter("selectedItem") : null;
        // Panels appear in descriptor order because their weight is not read here, whereas the
        // host orders the panels of a location by weight.
        for (Element panel : host.getDescriptor().modules("web-panel")) {
            boolean issuePanel = panel.getAttribute("location").startsWith(ISSUE_LOCATIONS);
            boolean selected = selectedItem == null || selectedItem.equals(panel.getAttribute("location"));
            if (issuePanel == (issue != null) && selected && shouldDisplay(panel, context)) {
                page.append("<div class=\"web-panel\" id=\"").append(escape(panel.getAttribute("key"))).append("\">\n")
                        .append(render(panel, context)).append("\n</div>\n");
            }
        }
        appendWebItems(page, context, issue != null ? "operations-operations" : "jira.project.sidebar.plugins.navigation");
        appendWebItems(page, context, "system.user.options/personal");
        page.append("</body></html>\n");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page.toString());
    }

    private void appendCustomFields(StringBuilder page, Issue issue) {
        CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
        for (CustomField field : fields.getCustomFieldObjects(issue.getProjectId(), issue.getIssueTypeId())) {
            page.append("<div class=\"field\" id=\"").append(escape(field.getId())).append("\"><b>")
                    .append(escape(field.getName())).append(":</b> ").append(field.getViewHtml(null, null, issue)).append("</div>\n");
        }
    }

    private void appendTabPanels(StringBuilder page, Issue issue, ApplicationUser user) {
        for (Element module : host.getDescriptor().modules("issue-tabpanel")) {
            HostModuleDescriptor.IssueTabPanelModule descriptor = (HostModuleDescriptor.IssueTabPanelModule)
                    host.getModuleDescriptor(module.getAttribute("key"));
            IssueTabPanel panel = host.getContainer().create(descriptor.getModuleClass());
            panel.init(descriptor);
            if (panel.showPanel(issue, user)) {
                page.append("<div class=\"tab-panel\" id=\"").append(escape(descriptor.getKey())).append("\">\n");
                List<IssueAction> actions = panel.getActions(issue, user);
                for (IssueAction action : actions) {
                    page.append(action.getHtml()).append("\n");
                }
                page.append("</div>\n");
            }
        }
    }

    /** The plug-in's links in a section of the page (sections starting with it), each behind its conditions. */
    private void appendWebItems(StringBuilder page, Map<String, Object> context, String section) {
        // Items appear in descriptor order because their weight is not read here, whereas the host
        // orders a section's items by weight.
        for (Element item : host.getDescriptor().modules("web-item")) {
            if (item.getAttribute("section").startsWith(section) && shouldDisplay(item, context)) {
                Element label = PluginDescriptor.child(item, "label");
                Element link = PluginDescriptor.child(item, "link");
                page.append("<a class=\"web-item\" id=\"").append(escape(item.getAttribute("key"))).append("\" href=\"")
                        .append(escape(link == null ? "" : host.getTemplates().evaluate(link.getTextContent().trim(), context))).append("\">")
                        .append(escape(label == null ? "" : ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(label.getAttribute("key"))))
                        .append("</a>\n");
            }
        }
    }

    private String render(Element panel, Map<String, Object> context) {
        Map<String, Object> values = new HashMap<>(context);
        Element provider = PluginDescriptor.child(panel, "context-provider");
        if (provider != null) {
            ContextProvider contextProvider = (ContextProvider) host.getContainer().create(ServletModules.type(provider));
            // init gets an empty map here, so param elements under context-provider never reach
            // the provider; the plug-in framework passes them to init.
            contextProvider.init(new HashMap<>());
            values = contextProvider.getContextMap(values);
        }
        values.putAll(host.viewContext(com.atlassian.jira.web.ExecutingHttpRequest.get()));
        String view = PluginDescriptor.resource(panel, "view");
        return view == null ? "" : host.getTemplates().render(view, values);
    }

    /** The module's conditions: each condition element, or conditions of type AND / OR, each possibly inverted. */
    private boolean shouldDisplay(Element element, Map<String, Object> context) {
        for (Element condition : PluginDescriptor.children(element, null)) {
            boolean shown;
            if ("condition".equals(condition.getNodeName())) {
                Condition check = (Condition) host.getContainer().create(ServletModules.type(condition));
                // An empty map is passed, so a condition's param elements are dropped here; the
                // plug-in framework hands them to init.
                check.init(new HashMap<>());
                shown = check.shouldDisplay(context);
            } else if ("conditions".equals(condition.getNodeName())) {
                shown = "OR".equalsIgnoreCase(condition.getAttribute("type")) ? anyShown(condition, context) : shouldDisplay(condition, context);
            } else {
                continue;
            }
            if (shown == Boolean.parseBoolean(condition.getAttribute("invert"))) {
                return false;
            }
        }
        return true;
    }

    private boolean anyShown(Element conditions, Map<String, Object> context) {
        for (Element condition : PluginDescriptor.children(conditions, null)) {
            Element wrapper = conditions.getOwnerDocument().createElement("conditions");
            wrapper.appendChild(condition.cloneNode(true));
            if (shouldDisplay(wrapper, context)) {
                return true;
            }
        }
        return false;
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text == null ? "" : text);
    }
}
