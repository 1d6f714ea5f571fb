package com.zalviria.synapse.handler;

import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves Synapse requests made through an issue-view URL. GET and POST are handled separately, and
 * both write straight to the servlet response, so either may throw IOException.
 */
public interface SynapseIssueViewURLHandler {
	
	public final static String NO_HEADERS_PARAMETER = "noResponseHeaders";
	
	/**
	 * Handle the URL request in get mode
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void handleGetRequest(HttpServletRequest request, HttpServletResponse response) throws IOException;
	
	/**
	 * Handle the URL request in Post mode
	 */
	public void handlePostRequest(HttpServletRequest request, HttpServletResponse response) throws IOException;
	
	/**
	 * Get URL of Synapse Request. It is the request without contextPath
	 * @param issueViewModuleDescriptor
	 * @param contextPath
	 * @return
	 */
	public String getURLWithoutContextPath(IssueViewModuleDescriptor issueViewModuleDescriptor, String contextPath);

}
