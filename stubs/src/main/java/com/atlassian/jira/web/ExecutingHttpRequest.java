// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's ExecutingHttpRequest (the issue-tracker host is served by no registry): the HTTP request the current thread serves. */
public class ExecutingHttpRequest {

	private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

	private ExecutingHttpRequest() {
	}

	/** The request being served, or null outside a request. */
	public static HttpServletRequest get() {
		return CURRENT.get();
	}

	/** Set by the host's HTTP side around each request; null clears it. */
	public static void set(HttpServletRequest request) {
		if (request == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(request);
		}
	}
}
