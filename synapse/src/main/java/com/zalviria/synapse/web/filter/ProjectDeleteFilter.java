/*
 * Watches project delete requests and, when a numeric pid parameter is given, runs a
 * ProjectDeleteHandler for that project on a new background thread once the rest of the filter
 * chain has handled the request.
 */
package com.zalviria.synapse.web.filter;

import com.atlassian.jira.issue.IssueManager;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.handler.ProjectDeleteHandler;
import com.zalviria.synapse.manager.CleanupManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

public class ProjectDeleteFilter implements Filter {

    private static final Logger log = Logger.getLogger(ProjectDeleteFilter.class);
    private final IssueManager issueManager;
    private final CleanupManager cleanupManager;
    private final SynapseConfig synapseConfig;

    public ProjectDeleteFilter(IssueManager issueManager, CleanupManager cleanupManager, SynapseConfig synapseConfig) {
        this.issueManager = issueManager;
        this.cleanupManager = cleanupManager;
        this.synapseConfig = synapseConfig;
    }

    public void init(FilterConfig config) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        log.debug("Request Received : Project Delete");

        // A missing, blank or non-numeric pid means no handler thread, but the request is still
        // passed on.
        String projectId = request.getParameter("pid");

        Thread projectDeleteHandlerThread = null;

        if (projectId != null && projectId.trim().length() > 0) {
            Long projectIdAsLong;
            try {
                projectIdAsLong = Long.parseLong(projectId.trim());
                // The thread is built before the chain runs but not started yet; the id is trimmed
                // first, so " 10100 " parses as 10100.
                projectDeleteHandlerThread = new Thread(new ProjectDeleteHandler(projectIdAsLong, issueManager, cleanupManager, synapseConfig));
            } catch (NumberFormatException ex) {
                log.debug("Error parsing project Id to Long :" + projectId);
            }
        }

        chain.doFilter(request, response);

        // Started only after the chain returns, so the handler runs after the delete request
        // itself has been processed; if the chain throws, the thread is never started.
        if (projectDeleteHandlerThread != null) {
            projectDeleteHandlerThread.start();
        }

    }

    public void destroy() {
    }

}
