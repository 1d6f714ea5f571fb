/*
 * Backs the test-suite report page. It reads the chosen project, test plan, suite and cycles from
 * request parameters and checks them. It then hands a TestSuiteReportInputBean to
 * TestSuiteReportHandler, either to show the result on the page (doGenerateReport) or to stream it
 * as an .xls download (doExportReport). doShowConfiguration and doGenerateReport both call
 * configureFilters first, which fills projectKey from the request and builds the saved-filter
 * widget; getPlanCycles reads that projectKey, so the view relies on that step having run. Only
 * doGenerateReport fills the header fields projectName, testPlanName, testSuiteName and
 * testCycleNames.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.bean.TestSuiteReportInputBean;
import com.zalviria.synapse.bean.TestSuiteReportOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.report.testsuite.TestSuiteReportHandler;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanService;
import com.zalviria.synapse.service.TestSuiteService;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

public class TestSuiteReportAction extends JiraWebActionSupport {
	
	/**
	 * Value of the placeholder option in the selects. doGenerateReport and doExportReport both
	 * treat it like a blank field.
	 */
	private static final String SELECT = "-1";
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(TestSuiteReportAction.class);
	private final SynapseConfig synapseConfig;
	private final TestCycleService testCycleService;
	private final TestPlanService testPlanService;
	private final TestSuiteService testSuiteService;
	private final I18nHelper i18nHelper;
	private final SynapseFilterService synapseFilterService;
	private final IssueManager issueManager;
	private final UserManager userManager;
	
	/**
	 * Project of the page itself, overwritten by configureFilters from the raw projectKey request
	 * parameter; separate from selectedProjectKey, which is the project picked in the report form.
	 */
	private String projectKey;
	private String contextPath;
	private String selectedProjectKey;
	private String testPlan;
	/**
	 * Selected cycle ids as strings, one per submitted testCycle value; null or empty means every
	 * cycle of the chosen plan.
	 */
	private String[] testCycle;
	private String testSuite;
	/**
	 * Comma-joined form of testCycle built by getDefectKeys, e.g. 12,15, so the page can show the
	 * earlier selection again.
	 */
	private String testCycleKeys;
	private TestSuiteReportOutputBean testSuiteReportOutputBean;
	private String projectName;
	private String testPlanName;
	private String testSuiteName;
	/**
	 * Chosen cycle names joined as A; B; with a trailing separator, or the localized select-all
	 * label when no cycle was chosen.
	 */
	private String testCycleNames;
	
	private SynapseFilterComponentDisplayBean filterComponent;
	private TextUtils textUtils;
	
	public TextUtils getTextUtils() {
		return textUtils;
	}

	public TestSuiteReportAction(SynapseConfig synapseConfig, TestCycleService testCycleService,
			TestSuiteService testSuiteService, SynapseFilterService synapseFilterService, 
			I18nHelper i18nHelper, IssueManager issueManager, UserManager userManager, TestPlanService testPlanService) {
		this.synapseConfig = synapseConfig;
		this.testCycleService = testCycleService;
		this.testPlanService = testPlanService;
		this.testSuiteService = testSuiteService;
		this.synapseFilterService = synapseFilterService;
		this.i18nHelper = i18nHelper;
		this.issueManager = issueManager;
		this.userManager = userManager;
		textUtils = new TextUtils();
	}
	
	/**
	 * Prepares the form without any checks: only the filter widget and the cycle-key string, so a
	 * previous selection can be shown again.
	 */
	public String doShowConfiguration() {
		contextPath = ExecutingHttpRequest.get().getContextPath();
		configureFilters();
		if(testCycle != null && testCycle.length > 0) {
			testCycleKeys = getDefectKeys(Arrays.toString(testCycle));
		} else {
			testCycleKeys = "";
		}
		return SUCCESS;
	}
	
	public String doGenerateReport() {
		log.debug("doGenerateReport starts");
		contextPath = ExecutingHttpRequest.get().getContextPath();
		configureFilters();
		if(testCycle != null && testCycle.length > 0) {
			testCycleKeys = getDefectKeys(Arrays.toString(testCycle));
		} else {
			testCycleKeys = "";
		}
		// Checked before any lookup so that the Integer.valueOf calls below never receive a blank
		// suite id.
		if(StringUtils.isBlank(selectedProjectKey) || SELECT.equals(selectedProjectKey) || StringUtils.isBlank(testPlan)
				|| SELECT.equals(testPlan) || StringUtils.isBlank(testSuite) || SELECT.equals(testSuite)) {
			addErrorMessage("Please enter all required fields");
			return ERROR;
		}
		
		// These name lookups only feed the report header; a missing project, plan or suite leaves
		// the matching name null instead of stopping the report.
		Project project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(selectedProjectKey);
		if(project != null) {
			projectName = project.getKey() + " - " + project.getName();
		}
		
		Issue testPlanIssue = issueManager.getIssueByCurrentKey(testPlan);
		if(testPlanIssue != null) {
			testPlanName = testPlanIssue.getKey() + " - " + testPlanIssue.getSummary();
		}
		
		try {
			TestSuiteOutputBean testSuiteOutputBean = testSuiteService.getTestSuite(Integer.valueOf(testSuite));
			if(testSuiteOutputBean != null) {
				testSuiteName = testSuiteOutputBean.getName();
			}
		} catch (NumberFormatException | InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.warn(e.getMessage());
		}
		
		TestSuiteReportInputBean testSuiteReportInputBean = new TestSuiteReportInputBean();
		testSuiteReportInputBean.setProjectKey(selectedProjectKey);
		testSuiteReportInputBean.setTestPlanKey(testPlan);
		testSuiteReportInputBean.setTestSuiteId(Integer.valueOf(testSuite));
		// Explicit cycles: every id goes into the input bean even when its name lookup fails, so
		// the report scope follows the selection and only the header loses that name. For ids 12
		// and 15 named A and B, testCycleNames ends as A; B; .
		if(testCycle != null && testCycle.length > 0) {
			List<Integer> cycleIds = new ArrayList<Integer>();
			testCycleNames = "";
			for(String id : testCycle) {
				cycleIds.add(Integer.valueOf(id));
				try {
					TestCycleOutputBean testCycleOutputBean = testCycleService.getCycle(Integer.valueOf(id));
					testCycleNames = testCycleNames + testCycleOutputBean.getName() + "; ";
				} catch (NumberFormatException | InvalidDataException e) {
					log.debug(e.getMessage(), e);
					log.warn(e.getMessage());
				}
			}
			testSuiteReportInputBean.setTestCycleIds(cycleIds);
		} else {
			// No cycle chosen, so the report covers all cycles of the plan. If getCycleIds throws,
			// the error is only logged and the handler still runs with no cycle ids set on the
			// input bean.
			try {
				List<Integer> cycleIds = testCycleService.getCycleIds(testPlan);
				testSuiteReportInputBean.setTestCycleIds(cycleIds);
				testCycleNames = i18nHelper.getText("synapse.common.label.option.select.all");
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
				log.warn(e.getMessage());
			}
		}
		
		TestSuiteReportHandler testSuiteReportHandler = new TestSuiteReportHandler(testSuiteService, testCycleService, i18nHelper);
		// The handler receives the current user through the input bean, not from its own lookup.
		testSuiteReportInputBean.setUser(getLoggedInUser());
		testSuiteReportOutputBean = testSuiteReportHandler.handleReport(testSuiteReportInputBean);
		log.debug("doGenerateReport ends");
		return SUCCESS;
	}
	
	/**
	 * Builds the same input as doGenerateReport but skips configureFilters and the name lookups;
	 * here a failed cycle lookup ends with ERROR. After the body is written it returns NONE, so
	 * WebWork shows no view over the download.
	 */
	public String doExportReport() {
		log.debug("doExportReport starts");
		this.contextPath = ExecutingHttpRequest.get().getContextPath();
		if(StringUtils.isBlank(selectedProjectKey) || SELECT.equals(selectedProjectKey) || StringUtils.isBlank(testPlan)
				|| SELECT.equals(testPlan) || StringUtils.isBlank(testSuite) || SELECT.equals(testSuite)) {
			addErrorMessage("Please enter all required fields");
			return ERROR;
		}
		TestSuiteReportInputBean testSuiteReportInputBean = new TestSuiteReportInputBean();
		testSuiteReportInputBean.setProjectKey(selectedProjectKey);
		testSuiteReportInputBean.setTestPlanKey(testPlan);
		testSuiteReportInputBean.setTestSuiteId(Integer.valueOf(testSuite));
		if(testCycle != null && testCycle.length > 0) {
			List<Integer> cycleIds = new ArrayList<Integer>();
			for(String id : testCycle) {
				cycleIds.add(Integer.valueOf(id));
			}
			testSuiteReportInputBean.setTestCycleIds(cycleIds);
		} else {
			try {
				List<Integer> cycleIds = testCycleService.getCycleIds(testPlan);
				testSuiteReportInputBean.setTestCycleIds(cycleIds);
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
				log.warn(e.getMessage());
				addErrorMessage("Unexpected error, please try again");
				return ERROR;
			}
		}
		
		testSuiteReportInputBean.setUser(getLoggedInUser());
		
		TestSuiteReportHandler testSuiteReportHandler = new TestSuiteReportHandler(testSuiteService, testCycleService, i18nHelper);
		String excelHtml = testSuiteReportHandler.handleExport(testSuiteReportInputBean);
		
		// Content type and attachment header are set before getWriter writes, since headers cannot
		// change once the response body is committed.
		HttpServletResponse response = ServletActionContext.getResponse();
		response.setContentType("application/xls");
		response.setHeader("Content-Disposition", "attachment; filename=\"TestSuiteReport.xls\"");
		
		try {
			this.contextPath = ActionContext.getRequest().getContextPath();
			response.getWriter().write(excelHtml);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			addErrorMessage("Unexpected error, please try again");
			return ERROR;
		}
		
		log.debug("doExportReport ends");
		return NONE;
	}
	
	/**
	 * Builds the saved-filter widget: localized labels, the callback names the page invokes, and
	 * the current user's saved filters for this project and the MODULE_TEST_SUITE_REPORT module.
	 */
	private void configureFilters() {
		
		HttpServletRequest request = ExecutingHttpRequest.get();
		this.contextPath = request.getContextPath();
		// Reads projectKey straight from the request, replacing any value bound through
		// setProjectKey; getPlanCycles later lists plans for this key.
		this.projectKey = ActionContext.getRequest().getParameter("projectKey");
		Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
		
		filterComponent = new SynapseFilterComponentDisplayBean(i18nHelper.getText("synapse.filter.component.config.label"));
		filterComponent.setDefaultLabel(i18nHelper.getText("synapse.filter.component.config.default.label"));
		filterComponent.setEditLabel(i18nHelper.getText("synapse.filter.component.config.edit.label"));
		filterComponent.setDeleteLabel(i18nHelper.getText("synapse.filter.component.config.delete.label"));
		filterComponent.setClearLabel(i18nHelper.getText("synapse.filter.component.config.clear.label"));
		filterComponent.setContextPath(contextPath);
		filterComponent.setProjectId(project.getId());
		filterComponent.setCategory("report");
		filterComponent.setModule(SynapseFilterModuleEnum.MODULE_TEST_SUITE_REPORT);
		filterComponent.setAddFilterCallback("addTestSuiteConfigFilter");
		filterComponent.setEditFilterCallback("editTestSuiteConfigFilter");
		filterComponent.setDeleteFilterCallback("deleteTestSuiteConfigFilter");
		filterComponent.setClearFilterCallback("clearTestSuiteConfigFilter");
		filterComponent.setFilterCallback("filterTestSuiteConfig");
		
		// A failed filter lookup is logged and leaves the widget without a filter list, so the
		// page still shows.
		try {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		
		List<SynapseFilterOutputBean> availableFilters = synapseFilterService.getFilters(String.valueOf(user.getId()),
				project.getId(), SynapseFilterModuleEnum.MODULE_TEST_SUITE_REPORT.getName());
		filterComponent.setFilters(availableFilters);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
	}
	
	/**
	 * Limits the project choice to ids listed under synapse.config.project.mapping. A null list, a
	 * -1 entry, or an entry equal to the property name itself means no limit, so all projects are
	 * returned. Otherwise projects match by numeric id as a string: mapping [10000] with projects
	 * 10000 and 10001 yields only 10000.
	 */
	public List<Project> getProjects() {
		List<Project> mappedProjects = new ArrayList<Project>();
		List<Project> allProjects = ComponentAccessor.getProjectManager().getProjectObjects();
		List<String> mappedProjectIds = synapseConfig.getPropertyValues("synapse.config.project.mapping");
		if(mappedProjectIds == null || mappedProjectIds.contains("-1") || mappedProjectIds.contains("synapse.config.project.mapping")) {
			return allProjects;
		}
		if(allProjects != null && mappedProjectIds != null) {
			for(Project project : allProjects) {
				if(mappedProjectIds.contains(String.valueOf(project.getId()))) {
					mappedProjects.add(project);
				}
			}
		}
		return mappedProjects;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getTestPlan() {
		return testPlan;
	}

	public void setTestPlan(String testPlan) {
		this.testPlan = testPlan;
	}

	public String[] getTestCycle() {
		return testCycle;
	}

	public void setTestCycle(String[] testCycle) {
		this.testCycle = testCycle;
	}

	/**
	 * The cycles of the project's test plans, by plan key, so the form offers each cycle and
	 * sends every chosen one as its own testCycle value.
	 */
	public Map<String, List<TestCycleOutputBean>> getPlanCycles() throws InvalidDataException {
		// LinkedHashMap keeps plans in the order getTestPlans returns them, so the form lists them
		// in a stable order.
		Map<String, List<TestCycleOutputBean>> planCycles = new LinkedHashMap<String, List<TestCycleOutputBean>>();
		for(Issue plan : testPlanService.getTestPlans(projectKey)) {
			planCycles.put(plan.getKey(), testCycleService.getCycles(plan));
		}
		return planCycles;
	}

	public String getTestSuite() {
		return testSuite;
	}

	public void setTestSuite(String testSuite) {
		this.testSuite = testSuite;
	}

	public TestSuiteReportOutputBean getTestSuiteReportOutputBean() {
		return testSuiteReportOutputBean;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getTestPlanName() {
		return testPlanName;
	}

	public String getTestSuiteName() {
		return testSuiteName;
	}

	public String getTestCycleNames() {
		return testCycleNames;
	}

	public SynapseFilterComponentDisplayBean getFilterComponent() {
		return filterComponent;
	}

	public String getSelectedProjectKey() {
		return selectedProjectKey;
	}

	public void setSelectedProjectKey(String selectedProjectKey) {
		this.selectedProjectKey = selectedProjectKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getTestCycleKeys() {
		return testCycleKeys;
	}

	public void setTestCycleKeys(String testCycleKeys) {
		this.testCycleKeys = testCycleKeys;
	}
	
	/**
	 * Turns the Arrays.toString form of testCycle into a comma list by dropping the first and last
	 * characters and then all spaces: [12, 15] becomes 12,15. Blank input gives an empty string.
	 * Input is expected to carry the surrounding brackets.
	 */
	public String getDefectKeys(String defectKeys) {
		String keys = "";
		if(defectKeys != null && defectKeys.trim().length() > 0) {
			keys = defectKeys.substring(1, defectKeys.length() - 1).replaceAll(" ", "");
		}
		return keys;
	}
}
