/*
 * Serves the dialogs for creating and comparing requirement baselines in a Jira project. Request
 * parameters arrive through the setters before a do-method runs. Each do-method then fills
 * contextPath, dialogTitle, requirements or baselines, and the view reads them through the
 * getters. doShowAddBaseline and doShowCompareBaseline only load data. doAddBaseline validates the
 * form, looks for a same-named baseline in the group and stores the new one through
 * BaselineService. Failures are logged and turned into action error messages rather than thrown.
 */
package com.zalviria.synapserm.action;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.BaselineDisplayBean;
import com.zalviria.synapserm.bean.BaselineOutputBean;
import com.zalviria.synapserm.bean.OrderBean;
import com.zalviria.synapserm.helper.CommonHelper;
import com.zalviria.synapserm.service.BaselineService;
import com.zalviria.synapserm.service.RequirementService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BaselineAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(BaselineAction.class);

	private final RequirementService requirementService;
	private final BaselineService baselineService;
	private final ProjectManager projectManager;
	private final I18nHelper i18nHelper;
	private final SearchService searchService;
	private final SynapseConfig synapseConfig;
	private String contextPath;
	private String dialogTitle;
	/**
	 * baselineAction is a view flag: the add paths set "add", and doAddBaseline switches it to
	 * "end" only after the baseline has been stored.
	 */
	private String baselineAction;
	private String projectKey;
	private String groupName;
	private String baselineName;
	private String baselineDesc;
	/**
	 * Comma-separated requirement keys, split on commas by doAddBaseline.
	 */
	private String reqKeys;
	private Collection<Issue> requirements;
	private Collection<BaselineDisplayBean> baselines;

	public BaselineAction(RequirementService requirementService,
			BaselineService baselineService,
			SearchService searchService,
			SynapseConfig synapseConfig,
			ProjectManager projectManager,
			I18nHelper i18nHelper) {
		this.requirementService = requirementService;
		this.baselineService = baselineService;
		this.searchService = searchService;
		this.synapseConfig = synapseConfig;
		this.projectManager = projectManager;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Prepares the create dialog by looking up the project by key and loading the requirement list
	 * from CommonHelper for the logged-in user. Any exception there is logged in full at debug
	 * level and by message at error level, then shown as a generic error message. The result stays
	 * "success" either way, so the dialog still renders.
	 */
	public String doShowAddBaseline() {
		final HttpServletRequest request = ExecutingHttpRequest.get();
		contextPath = request.getContextPath();
		dialogTitle = i18nHelper.getText("synapserm.web.panel.baseline.create.title");
		baselineAction = "add";
		final Project project = projectManager.getProjectObjByKey(projectKey);
		try {
			final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			requirements = CommonHelper.getRequirementsInJIRA(user, project, searchService, synapseConfig, true);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			addErrorMessage(getText("errormessage.unexpected.server.error"));
		}
		return "success";
	}

	/**
	 * Loads the project's baselines for the compare dialog, sorted by group id descending and then
	 * by name ascending, in the order the OrderBean entries are added. If the project key matches
	 * nothing or the service throws InvalidDataException, baselines stays null and the view still
	 * gets "success".
	 */
	public String doShowCompareBaseline() {
		final HttpServletRequest request = ExecutingHttpRequest.get();
		contextPath = request.getContextPath();
		dialogTitle = i18nHelper.getText("synapserm.web.panel.baseline.compare.title");
		final Project project = projectManager.getProjectObjByKey(projectKey);
		if (project != null) {
			try {
				final OrderBean order1 = new OrderBean();
				order1.setKey("GROUP_ID");
				order1.setOrder("DESC");
				final OrderBean order2 = new OrderBean();
				order2.setKey("NAME");
				order2.setOrder("ASC");
				final List<OrderBean> orders = new ArrayList<OrderBean>();
				orders.add(order1);
				orders.add(order2);
				baselines = baselineService.getBaselines(project.getId(), orders);
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
				log.error(e.getMessage());
			}
		}
		return "success";
	}

	/**
	 * Validates and stores a new baseline. Every check runs and adds its own message instead of
	 * stopping at the first one, so a single response can report a blank group, a blank name, no
	 * keys and a duplicate name together.
	 */
	public String doAddBaseline() {
		// Splitting "A-1,A-2" gives [A-1, A-2]. String.split drops trailing empty pieces, so
		// "A-1," gives [A-1]. An empty string gives one empty key, which the blank check on
		// reqKeys below catches.
		final List<String> keys = reqKeys != null ? Arrays.asList(reqKeys.split(",")) : new ArrayList<String>();
		final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		// Here the project is resolved with getProjectByCurrentKey. When it is null, nothing is
		// validated or saved and the method returns "success".
		final Project project = projectManager.getProjectByCurrentKey(projectKey);
		if (project != null) {
			try {
				boolean error = false;
				if (StringUtils.isBlank(groupName)) {
					addErrorMessage(i18nHelper.getText("synapserm.web.panel.baseline.error.message.group.name"));
					error = true;
				}
				if (StringUtils.isBlank(baselineName)) {
					addErrorMessage(i18nHelper.getText("synapserm.web.panel.baseline.error.message.baseline.name"));
					error = true;
				}
				if (reqKeys == null || StringUtils.isBlank(reqKeys) || (keys == null || keys.size() <= 0)) {
					addErrorMessage(i18nHelper.getText("synapserm.web.panel.baseline.error.message.req.keys"));
					error = true;
				}
				// The lookup is scoped to the group and project, and the returned name is compared
				// with the entered one ignoring case before it counts as a duplicate.
				BaselineOutputBean existingBaseline = baselineService.getBaselineByName(groupName, baselineName, projectKey);
				if (existingBaseline != null && existingBaseline.getName().equalsIgnoreCase(baselineName)) {
					addErrorMessage(i18nHelper.getText("synapserm.web.panel.baseline.error.message.baseline.name.exists"));
					error = true;
				}
				// The dialog fields and the requirement list are filled before the error branch,
				// so the re-rendered create dialog has its title and choices on both outcomes.
				final HttpServletRequest request = ExecutingHttpRequest.get();
				contextPath = request.getContextPath();
				dialogTitle = i18nHelper.getText("synapserm.web.panel.baseline.create.title");
				baselineAction = "add";
				requirements = CommonHelper.getRequirementsInJIRA(user, project, searchService, synapseConfig, true);
				if (!error) {
					// The description, group and split keys are passed as received, together with
					// the logged-in user's id; afterwards baselineAction becomes "end".
					baselineService.addBaseline(baselineName, project.getId(), baselineDesc, groupName, user.getId(), keys);
					baselineAction = "end";
				} else {
					return "error";
				}
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
				log.error(e.getMessage());
				addErrorMessage(e.getMessage());
				return "error";
			}
		}
		return "success";
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public String getBaselineAction() {
		return baselineAction;
	}

	public void setBaselineAction(String baselineAction) {
		this.baselineAction = baselineAction;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public Collection<Issue> getRequirements() {
		return requirements;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getBaselineName() {
		return baselineName;
	}

	public void setBaselineName(String baselineName) {
		this.baselineName = baselineName;
	}

	public String getBaselineDesc() {
		return baselineDesc;
	}

	public void setBaselineDesc(String baselineDesc) {
		this.baselineDesc = baselineDesc;
	}

	public String getReqKeys() {
		return reqKeys;
	}

	public void setReqKeys(String reqKeys) {
		this.reqKeys = reqKeys;
	}

	public Collection<BaselineDisplayBean> getBaselines() {
		return baselines;
	}

	/**
	 * Exposes the injected I18nHelper to the view under the name i18n.
	 */
	public I18nHelper getI18n() {
		return i18nHelper;
	}
}
