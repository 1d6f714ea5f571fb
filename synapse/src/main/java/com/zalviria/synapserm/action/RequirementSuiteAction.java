/*
 * Creates a requirement suite inside a Jira project from a dialog form. doShowCreateSuite only
 * opens the form. doCreateSuite resolves the project, checks the suite name and calls
 * RequirementSuiteService.addSuite with the logged-in user's id. It then records the outcome in
 * suiteAction for the view.
 */
package com.zalviria.synapserm.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.service.RequirementSuiteService;

import org.apache.commons.lang3.StringUtils;

public class RequirementSuiteAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;
	private final ProjectManager projectManager;
	private final RequirementSuiteService requirementSuiteService;
	private final I18nHelper i18nHelper;
	private Integer parentSuiteId;
	private String project;
	private String suiteName;
	/**
	 * suiteAction reports the outcome to the view: "nothing" when no project matched, "error" for
	 * a blank name or a service failure, and "end" after the suite is added.
	 */
	private String suiteAction;

	public RequirementSuiteAction(ProjectManager projectManager,RequirementSuiteService requirementSuiteService,I18nHelper i18nHelper) {
		this.projectManager = projectManager;
		this.requirementSuiteService = requirementSuiteService;
  		this.i18nHelper = i18nHelper;
	}

	public String doShowCreateSuite() {
		return "success";
	}

	public String doCreateSuite() {
		Project currentProject = null;
		suiteAction = "nothing";
		// The project parameter may be an id or a key. "10000" is all digits and goes to
		// getProjectObj(10000L), while "ABC" or "-1" goes to the key lookup, because
		// StringUtils.isNumeric accepts only digits and no sign.
		if(StringUtils.isNumeric(project)) {
			currentProject = projectManager.getProjectObj(Long.valueOf(project));
		} else {
			currentProject = projectManager.getProjectByCurrentKey(project);
		}
		if(currentProject != null) {
			// A blank name stops the request before the service is called. When no project
			// matched, the method skips this and returns "success" with suiteAction still
			// "nothing".
			if(StringUtils.isBlank(suiteName)) {
				addErrorMessage(i18nHelper.getText("synapserm.web.panel.req.suite.name.invalid"));
				suiteAction = "error";
				return "error";
			}
			try {
				requirementSuiteService.addSuite(parentSuiteId, suiteName, currentProject.getId(), true, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getId());
			} catch (InvalidDataException e) {
				addErrorMessage(e.getMessage());
				suiteAction = "error";
				return "error";
			}
			suiteAction = "end";
		}
		return "success";
	}

	public String getSuiteName() {
		return suiteName;
	}

	public void setSuiteName(String suiteName) {
		this.suiteName = suiteName;
	}

	public Integer getParentSuiteId() {
		return parentSuiteId;
	}

	public void setParentSuiteId(Integer parentSuiteId) {
		this.parentSuiteId = parentSuiteId;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getSuiteAction() {
		return suiteAction;
	}

	public void setSuiteAction(String suiteAction) {
		this.suiteAction = suiteAction;
	}

}
