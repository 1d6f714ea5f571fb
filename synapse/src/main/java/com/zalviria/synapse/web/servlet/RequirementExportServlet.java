/*
 * Serves requirement export over HTTP by handing each GET and POST to a
 * DefaultSynapseIssueViewURLHandler built once in the constructor. Before delegating, each method
 * caches a Velocity request context made from the request and its base URL, so that context is in
 * place when the handler runs.
 */
package com.zalviria.synapse.web.servlet;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParamsHelper;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.http.JiraUrl;
import com.atlassian.jira.util.velocity.DefaultVelocityRequestContextFactory;
import com.atlassian.plugin.PluginAccessor;
import com.zalviria.synapse.handler.DefaultSynapseIssueViewURLHandler;
import com.zalviria.synapse.handler.SynapseIssueViewURLHandler;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.service.RequirementSuiteService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A servlet for exporting requirements.
 *
 */
public class RequirementExportServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(RequirementExportServlet.class);
    /**
     * Created once per servlet instance and shared by every request this servlet serves.
     */
    private final SynapseIssueViewURLHandler urlHandler;
    
    public RequirementExportServlet(final PluginAccessor pluginAccessor, final IssueManager issueManager, final PermissionManager permissionManager,
            final SearchProvider searchProvider, final IssueViewRequestParamsHelper issueViewRequestParamsHelper, final UserManager userManager,
            final RequirementService requirementService, final RequirementSuiteService requirementSuiteService) {
        // The handler is built from the plugin accessor, issue manager, request params helper,
        // user manager and both requirement services.
        this.urlHandler = new DefaultSynapseIssueViewURLHandler(pluginAccessor, issueManager, issueViewRequestParamsHelper, userManager,
                requirementService, requirementSuiteService);
    }
    
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        log.debug("RequirementExportServlet.doGet");
        // Caching must come before the handler call, so the context built from this request is
        // already set when the handler runs.
        DefaultVelocityRequestContextFactory.cacheVelocityRequestContext(JiraUrl.constructBaseUrl(request), request);
        urlHandler.handleGetRequest(request, response);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        log.debug("RequirementExportServlet.doPost");
        // Same ordering as doGet: cache the context first, then let the handler process the POST.
        DefaultVelocityRequestContextFactory.cacheVelocityRequestContext(JiraUrl.constructBaseUrl(request), request);
        urlHandler.handlePostRequest(request, response);
    }   
}
