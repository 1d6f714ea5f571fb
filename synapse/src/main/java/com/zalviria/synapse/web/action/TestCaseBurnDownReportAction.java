/*
 * Serves a test-case burndown report as a web action with two entry points. doShowConfiguration
 * calls configureFilters, which fills filterComponent with text labels, the project id, the report
 * module, callback names and the logged-in user's saved filters. doGenerateReport reads the
 * testPlanId field, which must already be set when it runs, plus idealRunsPerDay, testCycleName
 * and testCycleId from the request. It then loads the cycle and its burndown data into fields that
 * the view reads through the getters. getProjects narrows all projects to those listed in a
 * configured mapping.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.ExecutionBurndownData;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.service.GadgetService;
import com.zalviria.synapse.service.TestCycleService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;

/**
 * Holds the injected services plus per-request state written by the action methods and setters and
 * read back through the getters.
 */
public class TestCaseBurnDownReportAction extends JiraWebActionSupport {

	private static final Logger log = Logger
			.getLogger(TestCaseBurnDownReportAction.class);

	private I18nHelper i18nHelper;

	private TestCycleService testCycleService;

	private String projectKey;

	private Project project;

	private String contextPath;

	private String idealRunsPerDay;

	private String tester;

	private String testPlanId;

	private Issue testPlan;

	private String testCycleId;

	private SynapseFilterComponentDisplayBean filterComponent;

	private SynapseFilterService synapseFilterService;

	private String testCycleName;

	private SynapseConfig synapseConfig;
	
	private GadgetService gadgetService;

	private List<TestCycleOutputBean> testCycles;

	private ExecutionBurndownData chartData;

	private String testCycle;

	private String fromDate;

	private String toDate;

	private String currentProjectKey;

	public TestCaseBurnDownReportAction(I18nHelper i18nHelper,
			SynapseFilterService synapseFilterService,
			GadgetService gadgetService,
			SynapseConfig synapseConfig,
			TestCycleService testCycleService) {
		this.i18nHelper = i18nHelper;
		this.synapseFilterService = synapseFilterService;
		this.synapseConfig = synapseConfig;
		this.gadgetService = gadgetService;
		this.testCycleService = testCycleService;
	}

	/**
	 * Always returns "success"; a failed filter lookup inside configureFilters is only logged, so
	 * the configuration screen still renders.
	 */
	public String doShowConfiguration() {
		configureFilters(SynapseFilterModuleEnum.MODULE_TC_BURNDOWN_REPORT);
		return "success";
	}
	
	/**
	 * The local projectKey and project shadow the fields of the same names, so this method leaves
	 * those fields untouched and only fills contextPath and filterComponent.
	 */
	private void configureFilters(SynapseFilterModuleEnum moduleName) {
		HttpServletRequest request = ExecutingHttpRequest.get();
		contextPath = request.getContextPath();
		String projectKey = ActionContext.getRequest().getParameter(
				"projectKey");
		Project project = ComponentAccessor.getProjectManager()
				.getProjectObjByKey(projectKey);
		// A missing or unknown "projectKey" parameter falls back to the project currently selected
		// in the session.
		if (project == null) {
			project = getSelectedProject();
		}
		filterComponent = new SynapseFilterComponentDisplayBean(
				i18nHelper.getText("synapse.filter.component.config.label"));
		filterComponent.setDefaultLabel(i18nHelper
				.getText("synapse.filter.component.config.default.label"));
		filterComponent.setEditLabel(i18nHelper
				.getText("synapse.filter.component.config.edit.label"));
		filterComponent.setDeleteLabel(i18nHelper
				.getText("synapse.filter.component.config.delete.label"));
		filterComponent.setClearLabel(i18nHelper
				.getText("synapse.filter.component.config.clear.label"));
		filterComponent.setContextPath(contextPath);
		filterComponent.setProjectId(project.getId());
		filterComponent.setCategory("report");
		filterComponent.setModule(moduleName);
		// The five callback names are stored as plain strings on the display bean for the view to
		// use.
		filterComponent.setAddFilterCallback("addTestcaseBurndownConfigFilter");
		filterComponent.setEditFilterCallback("editReqBasedConfigFilter");
		filterComponent
				.setDeleteFilterCallback("deleteTestcaseBurndownConfigFilter");
		filterComponent
				.setClearFilterCallback("clearTestcaseBurndownConfigFilter");
		filterComponent.setFilterCallback("filterTestcaseBurndownConfig");

		// Saved filters are looked up by the user's id as a string, the project id and the module
		// name. On InvalidDataException the error is logged and setFilters is skipped, so the
		// component keeps whatever filter list it started with.
		try {
			ApplicationUser user = ComponentAccessor
					.getJiraAuthenticationContext().getLoggedInUser();
			List<SynapseFilterOutputBean> availableFilters = synapseFilterService
					.getFilters(String.valueOf(user.getId()),
							project.getId(), moduleName.getName());
			filterComponent.setFilters(availableFilters);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e);
		}
	}

	/**
	 * Returns "error" with a message for an unknown test plan, a non-numeric number or an
	 * InvalidDataException from the services. Otherwise it returns "success", even when no cycle
	 * id was sent.
	 */
	public String doGenerateReport() {
		log.debug("Generate report starts..");

		HttpServletRequest request = ExecutingHttpRequest.get();

		String idealRunsPerDay = request.getParameter("idealRunsPerDay");
		this.testCycleName = request.getParameter("testCycleName");
		// testPlanId is read from the field, not the request, and looked up as an issue key; a
		// null result is only checked when a cycle id is present.
		this.testPlan = ComponentAccessor.getIssueManager()
				.getIssueByCurrentKey(testPlanId);
		this.testCycleId = request.getParameter("testCycleId");
		log.debug("Retrieving chart data for testcase burndown gadget for cycle :"
				+ testCycleId);
		// Set before the cycle check so the view has the selected project's key on every path.
		currentProjectKey = getSelectedProject().getKey();
		// A null or empty testCycleId skips all loading, leaving chartData unset.
		if (testCycleId != null && testCycleId.length() > 0) {
			if (this.testPlan == null) {
				log.debug("Invalid testPlanId received");
				addErrorMessage("Invalid Test Plan : " + testPlanId);
				return "error";
			}
			try {
				// A blank idealRunsPerDay becomes null before being passed to the burndown
				// service. Example: "5" gives 5, while "abc" throws NumberFormatException and is
				// handled below.
				Integer idealRunsPerDayInt = StringUtils.isNotBlank(idealRunsPerDay) ? Integer
						.valueOf(idealRunsPerDay) : null;
				TestCycleOutputBean cycle = testCycleService.getCycle(Integer
						.valueOf(testCycleId));
				log.debug("cycle : " + cycle);
				// The name stored by the service replaces any testCycleName sent in the request.
				this.testCycleName = cycle.getName();
				ExecutionBurndownData chartData = gadgetService
						.getTestCaseBurndownData(Integer.valueOf(testCycleId),
								idealRunsPerDayInt);
				setChartData(chartData);
			} catch(NumberFormatException e) {
				log.debug(e.getMessage());
				addErrorMessage("Invalid Test Cycle : "+e.getMessage());
				return "error";
			} catch (InvalidDataException e) {
				log.debug(e.getMessage());
				addErrorMessage(e.getMessage());
				return "error";
			}
			// These fields are set only after the data loads. testPlanId now holds the numeric
			// issue id instead of the key it came in as, and project comes from the test plan,
			// which may differ from currentProjectKey.
			this.testPlanId = this.testPlan.getId().toString();
			this.testCycleId = testCycleId;
			this.projectKey = testPlan.getProjectObject().getKey();
			this.project = testPlan.getProjectObject();
			this.contextPath = request.getContextPath();
		} else {
			log.debug("Invalid testCycleId received");
		}

		return "success";
	}

	/**
	 * A null mapping, a "-1" entry, or an entry equal to the property name itself returns every
	 * project unchanged.
	 */
	public List<Project> getProjects() {
		List<Project> mappedProjects = new ArrayList<Project>();
		List<Project> allProjects = ComponentAccessor.getProjectManager()
				.getProjectObjects();
		List<String> mappedProjectIds = synapseConfig
				.getPropertyValues("synapse.config.project.mapping");
		// No mapping, "-1" or an unresolved property value means all projects
		if (mappedProjectIds == null || mappedProjectIds.contains("-1")
				|| mappedProjectIds.contains("synapse.config.project.mapping"))
			return allProjects;

		// Keeps projects whose id, as a string, appears in the mapping, in getProjectObjects
		// order. Example: mapping ["10000","10002"] over projects 10000, 10001 and 10002 yields
		// 10000 and 10002. A null project list yields an empty list.
		if (allProjects != null && mappedProjectIds != null) {
			for (Project project : allProjects) {
				if (mappedProjectIds.contains(String.valueOf(project.getId())))
					mappedProjects.add(project);
			}
		}
		return mappedProjects;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public TestCycleService getTestCycleService() {
		return testCycleService;
	}

	public void setTestCycleService(TestCycleService testCycleService) {
		this.testCycleService = testCycleService;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getTester() {
		return tester;
	}

	public void setTester(String tester) {
		this.tester = tester;
	}

	public String getTestPlanId() {
		return testPlanId;
	}

	/**
	 * Supplies the issue key that doGenerateReport looks up; after a successful report the getter
	 * returns the numeric issue id instead.
	 */
	public void setTestPlanId(String testPlanId) {
		this.testPlanId = testPlanId;
	}

	public String getTestCycleId() {
		return testCycleId;
	}

	public void setTestCycleId(String testCycleId) {
		this.testCycleId = testCycleId;
	}

	public SynapseFilterComponentDisplayBean getFilterComponent() {
		return filterComponent;
	}

	public void setFilterComponent(
			SynapseFilterComponentDisplayBean filterComponent) {
		this.filterComponent = filterComponent;
	}

	public SynapseFilterService getSynapseFilterService() {
		return synapseFilterService;
	}

	public void setSynapseFilterService(
			SynapseFilterService synapseFilterService) {
		this.synapseFilterService = synapseFilterService;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Issue getTestPlan() {
		return testPlan;
	}

	public void setTestPlan(Issue testPlan) {
		this.testPlan = testPlan;
	}

	public List<TestCycleOutputBean> getTestCycles() {
		return testCycles;
	}

	public void setTestCycles(List<TestCycleOutputBean> testCycles) {
		this.testCycles = testCycles;
	}

	public String getTestCycle() {
		return testCycle;
	}

	public void setTestCycle(String testCycle) {
		this.testCycle = testCycle;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	/**
	 * Null unless doGenerateReport loaded a cycle, or a caller set it directly.
	 */
	public ExecutionBurndownData getChartData() {
		return chartData;
	}

	public void setChartData(ExecutionBurndownData chartData) {
		this.chartData = chartData;
	}

	public String getTestCycleName() {
		return testCycleName;
	}

	public void setTestCycleName(String testCycleName) {
		this.testCycleName = testCycleName;
	}

	/**
	 * Filled by doGenerateReport from the selected project, independently of the test plan's
	 * project.
	 */
	public String getCurrentProjectKey() {
		return currentProjectKey;
	}

	public void setCurrentProjectKey(String currentProjectKey) {
		this.currentProjectKey = currentProjectKey;
	}
}
