// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.project.Project;

/** Stand-in for the host's JiraHelper (the issue-tracker host is served by no registry): the request, project and context of a web fragment. */
public class JiraHelper {

	private final HttpServletRequest request;
	private final Project project;
	private final Map<String, Object> contextParams;

	public JiraHelper() {
		this(null, null, Collections.<String, Object>emptyMap());
	}

	public JiraHelper(HttpServletRequest request) {
		this(request, null, Collections.<String, Object>emptyMap());
	}

	public JiraHelper(HttpServletRequest request, Project project) {
		this(request, project, Collections.<String, Object>emptyMap());
	}

	public JiraHelper(HttpServletRequest request, Project project, Map<String, Object> contextParams) {
		this.request = request;
		this.project = project;
		this.contextParams = contextParams == null ? Collections.<String, Object>emptyMap() : contextParams;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public Project getProject() {
		return project;
	}

	/** The page's context: "user", "project", "issue", "helper" and what the page adds. */
	public Map<String, Object> getContextParams() {
		return contextParams;
	}
}
