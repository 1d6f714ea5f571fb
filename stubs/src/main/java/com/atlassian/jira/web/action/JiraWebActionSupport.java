// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.web.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;

import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;

/** Stand-in for the host's JiraWebActionSupport (the issue-tracker host is served by no registry): the base of the
 * plug-in's web actions, on webwork 1.4's ActionSupport, with the host's texts, user, errors and redirects. */
public abstract class JiraWebActionSupport extends ActionSupport implements webwork.action.CommandDriven {

	/** Session attribute holding the id (Long) of the project the user last worked in. */
	public static final String SELECTED_PROJECT_ID = "jira.selected.project.id";

	/** Response header telling the host's dialog script that the dialog is done. */
	public static final String DIALOG_CONTROL_HEADER = "X-Atlassian-Dialog-Control";

	protected JiraAuthenticationContext getJiraAuthenticationContext() {
		return ComponentAccessor.getJiraAuthenticationContext();
	}

	public ApplicationUser getLoggedInUser() {
		JiraAuthenticationContext context = getJiraAuthenticationContext();
		return context == null ? null : context.getLoggedInUser();
	}

	public ApplicationUser getLoggedInApplicationUser() {
		return getLoggedInUser();
	}

	public I18nHelper getI18nHelper() {
		JiraAuthenticationContext context = getJiraAuthenticationContext();
		return context == null ? null : context.getI18nHelper();
	}

	@Override
	public String getText(String key) {
		I18nHelper i18n = getI18nHelper();
		return i18n == null ? key : i18n.getText(key);
	}

	public String getText(String key, Object parameters) {
		I18nHelper i18n = getI18nHelper();
		return i18n == null ? key : i18n.getText(key, parameters);
	}

	// errors

	public boolean hasAnyErrors() {
		return getHasErrorMessages() || getHasErrors();
	}

	// the request and the response

	public HttpServletRequest getHttpRequest() {
		HttpServletRequest request = ServletActionContext.getRequest();
		return request != null ? request : ExecutingHttpRequest.get();
	}

	public HttpServletResponse getHttpResponse() {
		return ServletActionContext.getResponse();
	}

	/** Whether the action runs inside a dialog of the page (the request asks for it with inline=true or decorator=dialog). */
	public boolean isInlineDialogMode() {
		HttpServletRequest request = getHttpRequest();
		return request != null && ("true".equals(request.getParameter("inline")) || "dialog".equals(request.getParameter("decorator")));
	}

	/** Redirects to the URL (relative to the context path when it starts with "/") unless there are errors. */
	public String getRedirect(String url) {
		if (hasAnyErrors()) {
			return ERROR;
		}
		return forceRedirect(url);
	}

	/** Redirects to the URL whatever the errors; NONE, as the response is then complete. */
	public String forceRedirect(String url) {
		HttpServletResponse response = getHttpResponse();
		if (response != null) {
			try {
				response.sendRedirect(toAbsolute(url));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot redirect to " + url, e);
			}
		}
		return NONE;
	}

	/** Ends the action: a dialog is told it is done, a page is shown the action's success view. */
	public String returnComplete() {
		if (isInlineDialogMode()) {
			return dialogDone("DONE");
		}
		return SUCCESS;
	}

	/** Ends the action and goes to the URL: a dialog is told to, a page is redirected. */
	public String returnComplete(String url) {
		if (isInlineDialogMode()) {
			return dialogDone("redirect:" + toAbsolute(url));
		}
		return getRedirect(url);
	}

	public String returnCompleteWithInlineRedirect(String url) {
		return returnComplete(url);
	}

	private String dialogDone(String control) {
		HttpServletResponse response = getHttpResponse();
		if (response != null) {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setHeader(DIALOG_CONTROL_HEADER, control);
		}
		return NONE;
	}

	/** The URL with the web application's context path in front. */
	public String insertContextPath(String url) {
		HttpServletRequest request = getHttpRequest();
		String contextPath = request == null || request.getContextPath() == null ? "" : request.getContextPath();
		return url == null ? contextPath : contextPath + url;
	}

	private String toAbsolute(String url) {
		HttpServletRequest request = getHttpRequest();
		if (url != null && url.startsWith("/") && request != null && request.getContextPath() != null
				&& !url.startsWith(request.getContextPath() + "/")) {
			return request.getContextPath() + url;
		}
		return url;
	}

	// the host's other parts

	/** The project the user last worked in (kept in the session, else the user's project history), or null. */
	public Project getSelectedProject() {
		HttpServletRequest request = getHttpRequest();
		HttpSession session = request == null ? null : request.getSession(false);
		Object id = session == null ? null : session.getAttribute(SELECTED_PROJECT_ID);
		if (id == null) {
			standin.services.HostProjectHistory history = ComponentAccessor.getComponent(standin.services.HostProjectHistory.class);
			id = history == null ? null : history.getCurrentProjectId(getLoggedInUser());
		}
		ProjectManager projectManager = ComponentAccessor.getProjectManager();
		if (!(id instanceof Long) || projectManager == null) {
			return null;
		}
		return projectManager.getProjectObj((Long) id);
	}

	/** Dates and times formatted for the logged-in user. */
	public DateTimeFormatter getDateTimeFormatter() {
		return ComponentAccessor.getComponent(DateTimeFormatter.class);
	}
}
