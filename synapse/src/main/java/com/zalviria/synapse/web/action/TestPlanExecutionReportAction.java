/*
 * Serves a Jira web action that shows a test plan execution report form and produces the report
 * either as page data or as a download sent as an .xls attachment rendered from a Velocity
 * template. doShowConfiguration prepares the form with the project's test plans, the chosen
 * statuses and the saved report filters. doGenerateReport validates the request and shows the form
 * again on the first failure; otherwise it stores the report data in returnParams for the page
 * view. doGenerateTestPlanExcelReport writes the rendered template straight to the servlet
 * response. Both report paths share getReportParams, which groups the plan's test runs by test
 * case and cycle, applies the status, tester and unassigned filters, and orders the test cases
 * like the plan's members.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.StatusLozenge;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestPlanService;
import com.zalviria.synapse.service.TestRunService;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

public class TestPlanExecutionReportAction extends JiraWebActionSupport {
	private static final long serialVersionUID = 1L;
	/**
	 * Request value meaning every status; processStatusParam expands it to the five named run
	 * statuses, and getReportParams maps it to a localized label.
	 */
	private static final String STATUS_PARAM_ALL = "All";
	private final TestRunService testRunService;
	private final IssueManager issueManager;
	private final SynapseConfig synapseConfig;
	private final UserManager userManager;
	private final JiraAuthenticationContext authenticationContext;
	private final TestPlanMemberService testPlanMemberService;
	private final I18nHelper i18n;
	private String projectKey;
	/**
	 * Holds the raw status values from the request until getReportParams replaces them with
	 * localized display labels for the view.
	 */
	private String[] runStatus;
	private List<Issue> testPlans;
	/**
	 * Copy of the runStatus request values kept by doShowConfiguration so the form can preselect
	 * them; it is empty, not null, when none were sent.
	 */
	private List<String> runStatusList;
	private TestPlanService testPlanService;
	private final DateTimeFormatter dateTimeFormatter;
	private String contextPath;
	private String testPlanKey;
	private String tester;
	private String includeUnassigned;
	private final SynapseFilterService synapseFilterService;
	private SynapseFilterComponentDisplayBean filterComponent;
	/**
	 * Report data for the page view, set only when doGenerateReport succeeds.
	 */
	private Map<String, Object> returnParams;
	/**
	 * Velocity template rendered for the spreadsheet download.
	 */
	private final static String TEST_PLAN_EXCEL_VIEW_RENDERER_TEMPLATE = "/templates/web/action/report/testplan/test-plan-excel.vm";

	private final static Logger log = Logger.getLogger(TestPlanExecutionReportAction.class);
	
	/**
	 * Key and summary of the validated test plan, joined by a single space.
	 */
	private String testPlanName;

	private TextUtils textUtils;
	
	public TextUtils getTextUtils() {
		return textUtils;
	}

	public TestPlanExecutionReportAction(final TestRunService testRunService, final IssueManager issueManager, 
		final TestPlanService testPlanService, 
		final SynapseConfig synapseConfig,
		final UserManager userManager,
		final JiraAuthenticationContext authenticationContext,
		final TestPlanMemberService testPlanMemberService,
		final I18nHelper i18n,
		final DateTimeFormatter dateTimeFormatter,
		final SynapseFilterService synapseFilterService
		) {
		this.testRunService = testRunService;
	    this.testPlanService = testPlanService;
		this.issueManager = issueManager;
		this.synapseConfig = synapseConfig;
		this.userManager = userManager;
		this.authenticationContext = authenticationContext;
		this.testPlanMemberService = testPlanMemberService;
		this.i18n = i18n;
		// Bound at construction to the logged-in user with the COMPLETE style, and handed to both
		// report views under the dateTimeFormatter key.
		this.dateTimeFormatter = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE);
		this.synapseFilterService = synapseFilterService;
		this.textUtils = new TextUtils();
	}

	
	public String doShowConfiguration() {
		// Assumes a projectKey parameter is present; only its first value is used.
		final String[] projectKey = (String[]) ActionContext.getParameters().get("projectKey");
		setProjectKey(projectKey[0]);
		testPlans = getAllTestPlans(projectKey[0]);
        contextPath = ActionContext.getRequest().getContextPath();
        // runStatus is null when the request carries no status, which leaves runStatusList empty.
        runStatus = ActionContext.getRequest().getParameterValues("runStatus");
        runStatusList = new ArrayList<>();
        if(runStatus != null) {
        	for(String field : runStatus) {
        		runStatusList.add(field);
        	}
        }
        log.debug("runStatusList :" + runStatusList);
		setCommand("success");
		final Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey[0]);
		// getFilterConfiguration reads contextPath, so it must run after contextPath is assigned
		// above.
		getFilterConfiguration(project.getId());
		return "success";
	}
	
	private void getFilterConfiguration(final Long projectId) {
		// Labels come from the i18n bundle; the callback names are handed to the filter component
		// for its add, edit, delete, clear and filter actions.
		this.filterComponent = new SynapseFilterComponentDisplayBean(i18n.getText("synapse.filter.component.config.label"));
		this.filterComponent.setDefaultLabel(i18n.getText("synapse.filter.component.config.default.label"));
		this.filterComponent.setEditLabel(i18n.getText("synapse.filter.component.config.edit.label"));
		this.filterComponent.setDeleteLabel(i18n.getText("synapse.filter.component.config.delete.label"));
		this.filterComponent.setClearLabel(i18n.getText("synapse.filter.component.config.clear.label"));		
		this.filterComponent.setContextPath(this.contextPath);
		this.filterComponent.setProjectId(projectId);
		this.filterComponent.setCategory("report");
		this.filterComponent.setModule(SynapseFilterModuleEnum.TEST_PLAN_REPORT);
		this.filterComponent.setAddFilterCallback("addTestPlanConfigFilter");
		this.filterComponent.setEditFilterCallback("editTestPlanConfigFilter");
		this.filterComponent.setDeleteFilterCallback("deleteTestPlanConfigFilter");
		this.filterComponent.setClearFilterCallback("clearTestPlanConfigFilter");
		this.filterComponent.setFilterCallback("filterTestPlanConfig");
		try {
			final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			// Saved filters are looked up by the logged-in user's numeric id as a string, the
			// project id and the test plan report module name.
			final List<SynapseFilterOutputBean> availableFilters = synapseFilterService.getFilters(String.valueOf(user.getId()), projectId, SynapseFilterModuleEnum.TEST_PLAN_REPORT.getName());
			this.filterComponent.setFilters(availableFilters);
		} catch (final InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e);
		}	
	}
	
	public String doGenerateReport() {
		// Each of the first five validation failures below adds an error, reloads the project's
		// test plans and filter component for the form, and returns input; checks run in order:
		// missing key, unknown issue, wrong issue type, missing status, unknown tester, then
		// login.
		try {			
			contextPath = ActionContext.getRequest().getContextPath();
			final String testPlanKey = ActionContext.getRequest().getParameter("testPlanKey");
			if(testPlanKey == null || testPlanKey.trim().length() <= 0) {
				this.addErrorMessage(i18n.getText("report.testplan.execution.validation.invalid.issue2"));
				final String[] projectKey = (String[]) ActionContext.getParameters().get("projectKey");
				testPlans = getAllTestPlans(projectKey[0]);
				final Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey[0]);
				getFilterConfiguration(project.getId());
				return "input";
			} else {
				// Keys are upper-cased before lookup, so a key typed in lower case still resolves.
				final String testPlanKey1 = testPlanKey.toUpperCase();
				final Issue tpIssue = issueManager.getIssueObject(testPlanKey1);
				if(tpIssue == null) {
					this.addErrorMessage(i18n.getText("report.testplan.execution.validation.invalid.issue"));
					final String[] projectKey = (String[]) ActionContext.getParameters().get("projectKey");
					testPlans = getAllTestPlans(projectKey[0]);
					final Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey[0]);
					getFilterConfiguration(project.getId());
					return "input";
				} else {
					// The issue's type must be one of the ids configured for Test Plan.
					if(!synapseConfig.getIssueTypeIds("Test Plan").contains(tpIssue.getIssueType().getId())) {
						this.addErrorMessage(i18n.getText("report.testplan.execution.validation.invalid.issue1"));
						final String[] projectKey = (String[]) ActionContext.getParameters().get("projectKey");
						testPlans = getAllTestPlans(projectKey[0]);
						final Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey[0]);
						getFilterConfiguration(project.getId());
						return "input";
					}
				}
				testPlanName = tpIssue.getKey() + " " + tpIssue.getSummary();
			}
			final String[] runStatus = getMultiValueParam(ActionContext.getRequest(),"runStatus");	
			// Stored before the null check because getReportParams reads this field, not the
			// parameter, when it builds the status labels.
			setRunStatus(runStatus);
			if(runStatus == null) {
				this.addErrorMessage(i18n.getText("report.testplan.execution.validation.invalid.result"));
				final String[] projectKey = (String[]) ActionContext.getParameters().get("projectKey");
				testPlans = getAllTestPlans(projectKey[0]);
				final Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey[0]);
				getFilterConfiguration(project.getId());
				return "input";
			}	
			final String tester = ActionContext.getRequest().getParameter("tester");
			// A blank tester means no tester filter; a non-blank name must match an existing user.
			if(tester != null && tester.trim().length() > 0) {
				final ApplicationUser testerUser = userManager.getUserByName(tester);
				if(testerUser == null) {
					this.addErrorMessage(i18n.getText("report.testplan.execution.validation.invalid.tester"));
					final String[] projectKey = (String[]) ActionContext.getParameters().get("projectKey");
					testPlans = getAllTestPlans(projectKey[0]);
					final Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey[0]);
					getFilterConfiguration(project.getId());
					return "input";
				}
			}

			// Unlike the other failures, this one returns input without reloading test plans or
			// filters.
			if(!isUserLoggedIn()){
				this.addErrorMessage("Permission Violation! User not logged in");
				return "input";
			}
					
			Map<String,Object> velocityParams =  getReportParams(ActionContext.getRequest());
			
			// Defaults are merged after the report data, so a default key overwrites a report key
			// of the same name; the explicit puts after it override both.
			velocityParams.putAll(getDefaultVelocityParams());
			velocityParams.put("this", this);
			velocityParams.put("i18n",i18n);
			velocityParams.put("dateTimeFormatter", dateTimeFormatter);
			velocityParams.put("ttEnabled", synapseConfig.isTimeTrackingEnabled());
			log.debug("Passing params to view :" +velocityParams);		
			this.setReturnParams(velocityParams);
			return "success";
		} catch (final Exception e) {
			log.debug(e.getMessage(), e);		
			log.error(e.getMessage());
			this.addErrorMessage("Unexpected error, please try again");
			this.testPlans = getAllTestPlans(this.getProjectKey());
			final Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(this.getProjectKey());
			getFilterConfiguration(project.getId());
			setCommand("input");
			return "success";
		}
	}
	
	public String doGenerateTestPlanExcelReport() {
		// When no user is logged in nothing is written and none is returned.
		if (isUserLoggedIn()) {
			log.debug(" doGenerateTestPlanExcelReport srts");
			Map<String, Object> velocityParams = getReportParams(ActionContext.getRequest());
			if (velocityParams == null) {
				this.addErrorMessage("Unexpected error, please try again");
				return "error";
			}
			log.debug(" velocityParams srts");
			HttpServletResponse response = ServletActionContext.getResponse();
			// The body is the rendered template, sent as an attachment named TestPlanReport.xls.
			response.setContentType("application/xls");
			response.setHeader("Content-Disposition","attachment; filename=\"TestPlanReport.xls\"");
			// Same merge order as doGenerateReport; ttEnabled arrives through getReportParams
			// here.
			velocityParams.putAll(getDefaultVelocityParams());
			velocityParams.put("i18n", i18n);
			velocityParams.put("this", this);
			velocityParams.put("dateTimeFormatter",dateTimeFormatter);
			VelocityManager vm = ComponentAccessor.getVelocityManager(); 
			// The template is rendered fully into a string with UTF-8 before the response writer
			// is used.
			String html = vm.getEncodedBody("", TEST_PLAN_EXCEL_VIEW_RENDERER_TEMPLATE, StandardCharsets.UTF_8.displayName(), velocityParams);
			log.debug(" html " + html);
			try {
				response.getWriter().write(html);
			} catch (IOException e) {
				log.debug(e.getMessage(), e);		
				log.error(e.getMessage());
				this.addErrorMessage("Unexpected error, please try again");
				return "error";
			} catch (Exception e) {
				log.debug(e.getMessage(), e);		
				log.error(e.getMessage());
				log.debug(" Exception " + e.getMessage());
				this.addErrorMessage("Unexpected error, please try again");
				return "error";
			}
		}		
		// none tells WebWork that no view is rendered, because the response has been written
		// directly.
		return "none";
	}
	
	
	private Map<String, Object> getReportParams(final HttpServletRequest params) {
		try {			
			String testPlanKey = params.getParameter("testPlanKey");
			log.debug("testPlanKey : " + testPlanKey);			
			// Callers treat a null return as an error; doGenerateReport has already checked that
			// the key exists and is a test plan.
			final Issue tpIssue = issueManager.getIssueObject(testPlanKey.toUpperCase());
			if(tpIssue == null) {
				return null;
			}
			final List<TestRunOutputBean> tRuns = getTestRuns(tpIssue.getId());

			log.debug("tRuns : " + tRuns);

			final Set<String> testCaseSet = new LinkedHashSet<String>();

			final Set<String> cycles = new LinkedHashSet<String>();

			final Map<String, Object> testCaseDataMap = new HashMap<String, Object>();
			
			final Map<String, List<TestRunOutputBean>> tc2RunsMap = new HashMap<String, List<TestRunOutputBean>>();
			
			for(final TestRunOutputBean tRun : tRuns) {
				// Runs are grouped under the test case issue key, or under the run summary when
				// the test case issue does not resolve; in that case the _issue entry holds null.
				String dataKeyPrefix = "";
				final Issue tcIssue = issueManager.getIssueObject(tRun.getTestCaseId());				
				if(tcIssue != null) {
					dataKeyPrefix = tcIssue.getKey();
				} else {
					dataKeyPrefix = tRun.getSummary(); 
				}
				// Cycle names are unescaped for display and kept in first-seen order; the data map
				// keys below use the raw name.
				cycles.add(StringEscapeUtils.unescapeHtml(tRun.getCycle().getName()));
				testCaseDataMap.put(dataKeyPrefix + "_issue",tcIssue);
				// Key is prefix, underscore, cycle name, e.g. TC-1 in cycle Sprint 1 gives
				// TC-1_Sprint 1; a later run of the same case in the same cycle replaces the
				// earlier one.
				testCaseDataMap.put(dataKeyPrefix + "_" +  tRun.getCycle().getName(),tRun);
				
				List<TestRunOutputBean> runList = tc2RunsMap.get(dataKeyPrefix);
				if(runList == null) {
					runList = new ArrayList<TestRunOutputBean>();
					tc2RunsMap.put(dataKeyPrefix,runList);
				}
				runList.add(tRun);
			}
			
			// Turns the runStatus field into localized labels for the report header; from here on
			// the field holds labels rather than raw values.
			if(runStatus != null && runStatus.length > 0) {
				int size = runStatus.length;
				String[] selectedStatuses = new String[size];
				// With one value, an unrecognized status leaves the single slot null.
				if(runStatus.length == 1) {
					if(STATUS_PARAM_ALL.equals(runStatus[0])) {
						log.debug("rs : " + STATUS_PARAM_ALL);
						selectedStatuses[0] = i18n.getText("synapse.report.test.plan.testcase.status.all");
					} else {
						final TestRunStatusEnum statusEnum = TestRunStatusEnum.getEnum(runStatus[0]);
						if(statusEnum != null) {
							selectedStatuses[0] = i18n.getText(statusEnum.getKey());
						}
					}

				} else {
					// With several values, unrecognized ones are skipped and the array is trimmed,
					// e.g. three values with one unknown give two labels.
					int index = 0;
					for(final String rs : runStatus ) {
						log.debug("rs : " + rs);
						final TestRunStatusEnum statusEnum = TestRunStatusEnum.getEnum(rs);
						if(statusEnum != null) {
							selectedStatuses[index++] = i18n.getText(statusEnum.getKey());
						}
					}
					selectedStatuses = Arrays.copyOf(selectedStatuses, index);
				}
				setRunStatus(selectedStatuses);
			} else {
				// No status selected is shown as the localized all label.
				String[] selectedStatuses = new String[1];
				log.debug("rs : " + STATUS_PARAM_ALL);
				selectedStatuses[0] = i18n.getText("synapse.report.test.plan.testcase.status.all");
				setRunStatus(selectedStatuses);
			}

			// Filtering uses the raw request values again, not the labels just stored; a missing
			// status parameter counts as All.
			final String[] statusParams = getMultiValueParam(params,"runStatus");
			List<String> runStatusFilter = processStatusParam(statusParams != null ? Arrays.asList(statusParams) : Arrays.asList(STATUS_PARAM_ALL));
			log.debug("runStatusFilter : " + runStatusFilter);

			boolean testerFilter = false;
			final String testerNameFilter = params.getParameter("tester");
			log.debug("testerNameFilter : " + testerNameFilter);
			// Only a non-blank tester parameter turns on tester filtering.
			if(testerNameFilter != null && testerNameFilter.trim().length() > 0) {
				testerFilter = true;
			}
			String includeUnassigned = null;
			boolean includeUnassignedFilter = false;
			log.debug("params.get(includeUnassigned) " +  params.getParameter("includeUnassigned"));
			log.debug("includeUnassigned : " + includeUnassigned);
			if(params.getParameter("includeUnassigned") != null) {
				includeUnassigned = params.getParameter("includeUnassigned");
			}
			log.debug("includeUnassigned " + includeUnassigned);
			// Any non-blank includeUnassigned value turns on the extra pass below.
			if(includeUnassigned != null && includeUnassigned.trim().length() > 0) {
				includeUnassignedFilter = true;
			}

			
			// A test case qualifies if at least one run has a selected status and a tester: the
			// named tester, compared ignoring case after trimming the filter, or any tester when
			// no filter is set. Runs without a tester never qualify here.
			for(String tcKey : tc2RunsMap.keySet()) {
				final List<TestRunOutputBean> runs = tc2RunsMap.get(tcKey);
				boolean recordQualified = false;
				for(final TestRunOutputBean tRun : runs) { 
					if(runStatusFilter.contains(tRun.getStatus())) {
						if(testerFilter) {
							if(StringUtils.isNotBlank(tRun.getTesterName())
									&& testerNameFilter.trim().equalsIgnoreCase(tRun.getTesterName())) {
								recordQualified = true;
							}
						} else if(StringUtils.isNotBlank(tRun.getTesterName())) {
							recordQualified = true;
						} 
					} else {
						// Only runs with an unselected status lose their cycle cell; a
						// matching-status run by another tester keeps its cell even if the test
						// case is left out.
						testCaseDataMap.remove(tcKey + "_" +  tRun.getCycle().getName());
					}
				}
				if(recordQualified) {
					log.debug("recordQualified " + recordQualified);
					testCaseSet.add(tcKey);
				}
			}
			
			//Check 'Include Unassigned' filter
			if(includeUnassignedFilter) {
				// Adds test cases where some run has a selected status and no run at all has a
				// tester, e.g. two runs with blank testers qualify, but one blank and one assigned
				// run do not.
				for(String tcKey : tc2RunsMap.keySet()) {
					final List<TestRunOutputBean> runs = tc2RunsMap.get(tcKey);
					boolean statusMatched = false;
					boolean allUnassigned = true;
					for(final TestRunOutputBean tRun : runs) {
						if(runStatusFilter.contains(tRun.getStatus())) {
							statusMatched = true;
						}
						if(StringUtils.isNotBlank(tRun.getTesterName())) {
							allUnassigned = false;
						}
					}
					if(statusMatched && allUnassigned) {
						testCaseSet.add(tcKey);
					}
				}
			}
			// Plan members give the display order: each member's test case issue key, in the order
			// the service returns them.
			final List<TestPlanMemberOutputBean> testPlanMemberBeans = testPlanMemberService.getTestPlanMembersComplete(tpIssue,getLoggedInUser());
			final LinkedHashSet<String> keys = new LinkedHashSet<>();
			for(TestPlanMemberOutputBean memberBean : testPlanMemberBeans) {
				final Issue issue = issueManager.getIssueObject(memberBean.getTcId());
				keys.add(issue.getKey());
			}
			// Test cases grouped under a run summary are not among the member keys, so they land
			// after the ordered ones.
			Set<String> orderedTestCaseSet = makeSameOrder(keys,testCaseSet);
			final Map<String, Object> returnParams = new HashMap<String, Object>();
			returnParams.put("testCaseSet", orderedTestCaseSet);
			returnParams.put("cycles", cycles);
			returnParams.put("testCaseDataMap", testCaseDataMap);
			final String source = params.getParameter("source");
			returnParams.put("source", source);
			// These setters reassign the current field values; only includeUnassigned takes the
			// request value, for the views to read.
			setProjectKey(this.projectKey);
			setTester(this.tester);
			setIncludeUnassigned(includeUnassigned);			
			returnParams.put("ttEnabled", synapseConfig.isTimeTrackingEnabled());
			return returnParams;
		} catch (InvalidDataException ex) {
			log.error(ex.getMessage());
			log.debug(ex.getMessage(), ex);
			return null;
		}		
	}

	/**
	 * All anywhere in the list wins over any other value and is replaced by the five named
	 * statuses; otherwise the list is returned unchanged, so an empty list filters out every run.
	 */
	private List<String> processStatusParam(final List<String> params) {
		log.debug("Processing '"+STATUS_PARAM_ALL+"' option selection");
		if(params.contains(STATUS_PARAM_ALL)){
			log.debug("in '"+STATUS_PARAM_ALL+"' option selection");
			List<String> newParamList = new ArrayList<String>();
			newParamList.add(TestRunStatusEnum.BLOCKED.getName());
			newParamList.add(TestRunStatusEnum.FAILED.getName());
			newParamList.add(TestRunStatusEnum.NOT_APPLICABLE.getName());
			newParamList.add(TestRunStatusEnum.NOT_TESTED.getName());
			newParamList.add(TestRunStatusEnum.PASSED.getName());
			return newParamList;
		}
		return params;
	}

	public String getDefectKeys(final String rawKeys) {
		if(rawKeys != null && rawKeys.trim().length() > 0) {
			// Drops the first and last characters and all spaces, e.g. [AB-1, AB-2] becomes
			// AB-1,AB-2; null or blank input gives an empty string.
			return rawKeys.substring(1, rawKeys.length()-1).replaceAll(" ", "");
		} else {
			return "";
		}
	}

	private List<TestRunOutputBean> getTestRuns(final Long tpId)throws InvalidDataException {
		log.debug("Retrieving test runs for the testplan with id:" + tpId);
		return testRunService.getTestRunsForReport(tpId);
	}

	public String getRunResultColor(final String status){
		// Public so the views, which get the action as this, can look up a status lozenge colour.
		return StatusLozenge.getStatusLozenge(status).getColor();
	}

	/**
	 * Returns target reordered to follow source, with items missing from source appended in
	 * HashSet order, e.g. source [A, B, C] and target {C, X, A} give [A, C, X]; a null or empty
	 * input returns target unchanged.
	 */
	private Set<String> makeSameOrder(final LinkedHashSet<String> source, Set<String> target) {
		if(source == null || source.size() == 0 || target == null || target.size() == 0) {
			return target;
		}
		final LinkedHashSet<String> orderedSet = new LinkedHashSet<String>();		
		final LinkedHashSet<String> foundSet = new LinkedHashSet<String>();
		Iterator<String> iterator = source.iterator();		
		while(iterator.hasNext()) {
			final String key = iterator.next();
			if(target.contains(key)) {
				orderedSet.add(key);
				foundSet.add(key);
			}
		}
		// Every target item was in source, so nothing is left to append.
		if(foundSet.size() == target.size()) {
			return orderedSet;
		}
		final Set<String> remainingItems = new HashSet<String>();
		remainingItems.addAll(target);
		remainingItems.removeAll(foundSet);
		orderedSet.addAll(remainingItems);
		return orderedSet;
	}

	private boolean isUserLoggedIn() {
		return authenticationContext.getLoggedInUser() != null;
	}


	private Map<String,Object> getDefaultVelocityParams() {
		return ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
	}
	
	private List<Issue> getAllTestPlans(final String projectKey) {
    	log.debug("Retrieving test plans for Test  the project with key :"+projectKey);
    	// Returns null for a blank project key, leaving the form without plans.
    	if(StringUtils.isNotBlank(projectKey)) {
    		final List<Issue> allTestPlans = testPlanService.getTestPlans(projectKey);
    		log.debug("Returning test plans :"+allTestPlans);
    		return allTestPlans;
    	}
    	return null;
    } 
	
	private String[] getMultiValueParam(HttpServletRequest req,String paramKey) {
		// Null when the parameter is absent, which doGenerateReport treats as a missing status.
		return req.getParameterValues(paramKey);     
	}


	public String getProjectKey() {
		return projectKey;
	}


	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}


	public List<Issue> getTestPlans() {
		return testPlans;
	}

	public void setTestPlans(List<Issue> testPlans) {
		this.testPlans = testPlans;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public Map<String, Object> getReturnParams() {
		return returnParams;
	}

	public void setReturnParams(Map<String, Object> returnParams) {
		this.returnParams = returnParams;
	}

	public String getTestPlanKey() {
		return testPlanKey;
	}

	public void setTestPlanKey(String testPlanKey) {
		this.testPlanKey = testPlanKey;
	}

	public String getTester() {
		return tester;
	}

	public void setTester(String tester) {
		this.tester = tester;
	}

	public String getIncludeUnassigned() {
		return includeUnassigned;
	}

	public void setIncludeUnassigned(String includeUnassigned) {
		this.includeUnassigned = includeUnassigned;
	}

	public String[] getRunStatus() {
		// After getReportParams this returns localized labels, not the submitted values.
		log.debug("In getter run status : " + runStatus);
		return runStatus;
	}

	public void setRunStatus(String[] runStatus) {
		this.runStatus = runStatus;
	}

	public List<String> getRunStatusList() {
		return runStatusList;
	}

	public void setRunStatusList(List<String> runStatusList) {
		this.runStatusList = runStatusList;
	}

	public SynapseFilterComponentDisplayBean getFilterComponent() {
		return filterComponent;
	}

	public String getTestPlanName() {
		return testPlanName;
	}

}
