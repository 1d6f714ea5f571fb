/*
 * Serves a Jira web action that shows the defect matrix report form and turns the chosen project,
 * test plan, test cycle and two axis fields into chart data, or into an xls download.
 * doShowConfiguration and doGenerateReport both start with configureFilters, which reads the
 * projectKey request parameter and loads the user's saved filters for that project.
 * doGenerateReport then checks all five selections, passes them to DefectMatrixReportHandler and
 * pivots the returned x-to-y-to-issues map into comma-separated label strings and one count series
 * per y value. doExportReport builds the same input but streams the handler's export string to the
 * response instead of rendering a view, and the getters expose the results to the view.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.ChartJSPieDataSet;
import com.zalviria.synapse.bean.DefectMatrixReportInputBean;
import com.zalviria.synapse.bean.DefectMatrixReportOutputBean;
import com.zalviria.synapse.bean.KeyValueBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.report.defects.AxisLegend;
import com.zalviria.synapse.report.defects.DefectMatrixReportHandler;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

public class DefectMatrixReportAction extends JiraWebActionSupport {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(DefectMatrixReportAction.class);
	/**
	 * Value a dropdown sends when nothing is chosen; doGenerateReport treats it the same as a
	 * blank field.
	 */
	private static final String SELECT = "-1";
	private final I18nHelper i18nHelper;
	private final SynapseFilterService synapseFilterService;
	private final SynapseConfig synapseConfig;
	private final TestRunService testRunService;
	private final IssueManager issueManager;
	private final TestCycleService testCycleService;

	private String contextPath;
	private String projectKey;
	/**
	 * Project chosen for the report, kept apart from projectKey, which configureFilters reads from
	 * the request parameter of that name to scope the saved filters.
	 */
	private String selectedProjectKey;
	private String testPlan;
	private String testCycle;
	private String jql;
	private String xAxis;
	private String yAxis;
	/**
	 * Passed to the handler as the string "true" or "false" via String.valueOf.
	 */
	private boolean adhocRunDefects;

	private DefectMatrixReportOutputBean defectMatrixBean;
	/**
	 * Comma-and-space separated x-axis values, such as "Open, Closed"; xaxisLabelIds holds the
	 * same values with every space removed.
	 */
	private String chartLabels;
	private String xaxisLabelIds;
	private String yaxisLabels;
	private String yaxisLabelIds;
	private Collection<Issue> defects;
	private String[] xaxisLegends;
	private String[] yaxisLegends;

	private String projectName;
	private String testPlanName;
	private String testCycleName;

	private String xaxisText;
	private String yaxisText;

	/**
	 * Starts empty so the view gets an empty list when no chart data is built; doGenerateReport
	 * replaces it with one bean per y value.
	 */
	private List<KeyValueBean<String, String>> chartDataSet = new ArrayList<KeyValueBean<String, String>>();
	private SynapseFilterComponentDisplayBean filterComponent;

	public DefectMatrixReportAction(I18nHelper i18nHelper,
			SynapseFilterService synapseFilterService,
			SynapseConfig synapseConfig,
			TestRunService testRunService,
			IssueManager issueManager, TestCycleService testCycleService) {
		this.i18nHelper = i18nHelper;
		this.synapseFilterService = synapseFilterService;
		this.synapseConfig = synapseConfig;
		this.testRunService = testRunService;
		this.issueManager = issueManager;
		this.testCycleService = testCycleService;
	}

	/**
	 * Renders the empty configuration form; only the context path and the filter widget are
	 * prepared.
	 */
	public String doShowConfiguration() {
		contextPath = ActionContext.getRequest().getContextPath();
		configureFilters();
		return SUCCESS;
	}

	public String doGenerateReport() {
		log.debug("doGenerateDefectMatrixReport starts");
		contextPath = ActionContext.getRequest().getContextPath();
		configureFilters();
		// All five selections must be non-blank and not the -1 placeholder; configureFilters has
		// already run, so the ERROR view can still show the saved filters.
		if (StringUtils.isBlank(selectedProjectKey) || SELECT.equals(selectedProjectKey) 
				|| StringUtils.isBlank(testPlan) || SELECT.equals(testPlan)
				|| StringUtils.isBlank(testCycle) || SELECT.equals(testCycle)
				|| StringUtils.isBlank(xAxis) || SELECT.equals(xAxis)
				|| StringUtils.isBlank(yAxis) || SELECT.equals(yAxis)) {
			addErrorMessage(i18nHelper.getText("synapse.report.error.all.required"));
			return ERROR;
		}

		HttpServletRequest request = ExecutingHttpRequest.get();
		// The JQL comes from the defectJql request parameter rather than the bound jql property,
		// and is kept in jql so getJql exposes it.
		jql = request.getParameter("defectJql");
		
		DefectMatrixReportInputBean reportInputBean = new DefectMatrixReportInputBean();
		reportInputBean.setJql(jql);
		reportInputBean.setProjectKey(selectedProjectKey);
		reportInputBean.setTestPlanKey(testPlan);
		// testCycle passed the placeholder check but is still parsed here; a non-numeric value
		// raises NumberFormatException out of the action.
		reportInputBean.setTestCycleId(Integer.valueOf(testCycle));
		reportInputBean.setAdhocRunDefects(String.valueOf(adhocRunDefects));
		reportInputBean.setXAxis(xAxis);
		reportInputBean.setYAxis(yAxis);
		reportInputBean.setUser(getLoggedInUser());

		DefectMatrixReportHandler reportHandler = new DefectMatrixReportHandler(testRunService, issueManager, testCycleService, i18nHelper);
		defectMatrixBean = reportHandler.handleReport(reportInputBean);
		// On a null result no chart or defect fields are set and populateParamNames is skipped, so
		// the view also sees null names.
		if (defectMatrixBean == null) {
			return SUCCESS;
		}

		defects = defectMatrixBean.getDefects();
		Map<String, Map<String, List<Issue>>> dataMap = defectMatrixBean.getChartData();
		if (dataMap != null) {
			// Each outer key is an x-axis value mapping y-axis values to defects; this first pass
			// gathers the union of y values over all x values so every series has the same length.
			Set<String> keys = dataMap.keySet();
			Set<String> yKeys = new HashSet<String>();
			for (String key : keys) {
				Map<String, List<Issue>> yData = dataMap.get(key);
				Iterator<String> yKeyItr = yData.keySet().iterator();
				while(yKeyItr.hasNext()) {
					yKeys.add(yKeyItr.next());
				}
			}
			List<ChartJSPieDataSet> dataSet = new ArrayList<ChartJSPieDataSet>();
			// keys.toString() yields text like "[Open, Closed]"; the helpers strip the brackets,
			// giving "Open, Closed" for labels and "Open,Closed" for ids.
			chartLabels = getDefectKeys(keys.toString());
			xaxisLabelIds = getDefectIds(keys.toString());
			// Builds one dataset per x value with one count per y value, in yKeys iteration order;
			// a y value with no defects under this x gets 0. yKeys is not changed after the first
			// pass, so yaxisLabels below lists the y values in this same order.
			for (String key : keys) {
				ChartJSPieDataSet pieData = new ChartJSPieDataSet();
				Map<String, List<Issue>> yData = dataMap.get(key);
				if (yData != null) {
					List<Integer> yDataCount = new ArrayList<Integer>();
					Iterator<String> yKeyItr = yKeys.iterator();
					while(yKeyItr.hasNext()) {
						String yKey = yKeyItr.next();
						// This local list shadows the defects field, which still holds the full
						// collection from the report bean.
						List<Issue> defects = yData.get(yKey);
						int count = 0;
						if (defects != null) {
							count = defects.size();
						}
						yDataCount.add(count);
						pieData.addDataSet(yKey, count);
					}
					dataSet.add(pieData);
				}
			}

			// Transposes the per-x datasets into one bean per y label whose value lists that
			// label's count for each x in turn. Example: x values A, B and y values P, Q with A
			// having P=2, Q=0 and B having P=1, Q=3 give P -> "2,1" and Q -> "0,3".
			Map<String, KeyValueBean<String, String>> map = new HashMap<String, KeyValueBean<String, String>>();
			Iterator<ChartJSPieDataSet> iterator = dataSet.iterator();
			while(iterator.hasNext()) {
				ChartJSPieDataSet pieData = iterator.next();
				int index = 0;
				// index walks getData in step with getLabel, so the n-th label is paired with the
				// n-th count of the same dataset.
				for(String label: pieData.getLabel()) {
					KeyValueBean<String, String> bean = map.get(label);
					if (bean == null) {
						bean = new KeyValueBean<String, String>();
						// Spaces are removed from the key, matching the space-free form used in
						// yaxisLabelIds.
						bean.setKey(label.replaceAll(" ", ""));
						bean.setValue(String.valueOf(pieData.getData().get(index++)));
						map.put(label, bean);
					} else {
						bean.setValue(bean.getValue() +"," + pieData.getData().get(index++));
					}
				}
			}
			yaxisLabels = getDefectKeys(yKeys.toString());
			yaxisLabelIds = getDefectIds(yKeys.toString());
			// The list order follows HashMap iteration, not yKeys; each bean carries its own key
			// for matching.
			chartDataSet = new ArrayList<KeyValueBean<String, String>>(map.values());

			// Splitting on a bare comma keeps the space from the ", " separators, so "Open,
			// Closed" yields "Open" and " Closed".
			xaxisLegends = chartLabels.split(",");
			yaxisLegends = yaxisLabels.split(",");
		}
		populateParamNames();
		log.debug("doGenerateDefectMatrixReport completed");
		return SUCCESS;
	}

	/**
	 * Fills display names for the project ("KEY - Name"), test plan ("KEY - summary") and test
	 * cycle; a name that cannot be resolved stays null, and an unparsable cycle id or
	 * InvalidDataException is only logged.
	 */
	private void populateParamNames(){
		ProjectManager projectManager = ComponentAccessor.getProjectManager();
		Project project = projectManager.getProjectByCurrentKey(selectedProjectKey);
		if (project != null) {
			projectName = project.getKey() + " - " + project.getName();
		}

		Issue testPlanIssue = issueManager.getIssueByCurrentKey(testPlan);
		if (testPlanIssue != null) {
			testPlanName = testPlanIssue.getKey() + " - " + testPlanIssue.getSummary();
		}
		try {
			TestCycleOutputBean testCycleOutputBean = testCycleService.getCycle(Integer.valueOf(testCycle));
			testCycleName = testCycleOutputBean.getName();
		} catch (NumberFormatException|InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}

	}

	/**
	 * Unlike doGenerateReport, runs no required-field check and no configureFilters. The handler
	 * supplies both the report bean and the export markup, which is written as an xls attachment;
	 * NONE tells WebWork the response is already written, while a write failure returns ERROR with
	 * a message.
	 */
	public String doExportReport(){
		log.debug("doExportReport starts");
		contextPath = ActionContext.getRequest().getContextPath();

		DefectMatrixReportInputBean reportInputBean = new DefectMatrixReportInputBean();
		// Prefers a jql property bound from the request and falls back to the defectJql parameter.
		reportInputBean.setJql(StringUtils.isNotBlank(jql) ? jql : ExecutingHttpRequest.get().getParameter("defectJql"));
		reportInputBean.setProjectKey(selectedProjectKey);
		reportInputBean.setTestPlanKey(testPlan);
		reportInputBean.setTestCycleId(Integer.valueOf(testCycle));
		reportInputBean.setAdhocRunDefects(String.valueOf(adhocRunDefects));
		reportInputBean.setXAxis(xAxis);
		reportInputBean.setYAxis(yAxis);
		reportInputBean.setUser(getLoggedInUser());

		DefectMatrixReportHandler reportHandler = new DefectMatrixReportHandler(testRunService, issueManager, testCycleService, i18nHelper);
		defectMatrixBean = reportHandler.handleReport(reportInputBean);
		String excelHtml = reportHandler.handleExport(reportInputBean);

		HttpServletResponse response = ServletActionContext.getResponse();
		response.setContentType("application/xls");
		response.setHeader("Content-Disposition", "attachment; filename=\"DefectMatrixReport.xls\"");

		try {
			contextPath = ActionContext.getRequest().getContextPath();
			response.getWriter().write(excelHtml);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			addErrorMessage("Unexpected error, please try again");
			return ERROR;
		}

		// Runs only after a successful write, so on ERROR the names stay unset.
		populateParamNames();
		log.debug("doExportReport completed");
		return NONE;
	}

	public String getContextPath() {
		return contextPath;
	}

	/**
	 * Reads projectKey from the request, overwriting any bound value, and builds the saved-filter
	 * widget for that project and the defect matrix module with localized labels and named
	 * callbacks. The project found by that key is dereferenced for its id, so the request must
	 * carry a key that resolves to a project.
	 */
	private void configureFilters() {
		HttpServletRequest request = ExecutingHttpRequest.get();
		contextPath = request.getContextPath();
		projectKey = ActionContext.getRequest().getParameter("projectKey");
		ProjectManager projMgr = ComponentAccessor.getProjectManager();
		Project project = projMgr.getProjectObjByKey(projectKey);

		filterComponent = new SynapseFilterComponentDisplayBean(i18nHelper.getText("synapse.filter.component.config.label"));
		filterComponent.setDefaultLabel(i18nHelper.getText("synapse.filter.component.config.default.label"));
		filterComponent.setEditLabel(i18nHelper.getText("synapse.filter.component.config.edit.label"));
		filterComponent.setDeleteLabel(i18nHelper.getText("synapse.filter.component.config.delete.label"));
		filterComponent.setClearLabel(i18nHelper.getText("synapse.filter.component.config.clear.label"));
		filterComponent.setContextPath(contextPath);
		filterComponent.setProjectId(project.getId());
		filterComponent.setCategory("report");
		filterComponent.setModule(SynapseFilterModuleEnum.MODULE_DEFECT_MATRIX_REPORT);
		filterComponent.setAddFilterCallback("addDefectMatrixConfigFilter");
		filterComponent.setEditFilterCallback("editDefectMatrixConfigFilter");
		filterComponent.setDeleteFilterCallback("deleteDefectMatrixConfigFilter");
		filterComponent.setClearFilterCallback("clearDefectMatrixConfigFilter");
		filterComponent.setFilterCallback("filterDefectMatrixConfig");
		// Filters are fetched by logged-in user id, project id and module name; on
		// InvalidDataException the widget keeps no filter list and the page still renders.
		try {
			ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			List<SynapseFilterOutputBean> availableFilters = synapseFilterService.getFilters(String.valueOf(user.getId()), project.getId(), SynapseFilterModuleEnum.MODULE_DEFECT_MATRIX_REPORT.getName());
			filterComponent.setFilters(availableFilters);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
	}

	public SynapseFilterComponentDisplayBean getFilterComponent() {
		return filterComponent;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	/**
	 * Returns the projects allowed by the synapse.config.project.mapping setting, compared as id
	 * strings. A missing value, a -1 entry or an entry equal to the property name itself means all
	 * projects; a mapping of ["10000"] keeps only the project with id 10000, and ids that match
	 * nothing give an empty list.
	 */
	public List<Project> getProjects() {
		List<Project> mappedProjects = new ArrayList<>();
		List<Project> allProjects = ComponentAccessor.getProjectManager().getProjectObjects();
		List<String> mappedProjectIds = synapseConfig.getPropertyValues("synapse.config.project.mapping");

		if(mappedProjectIds == null || mappedProjectIds.contains("-1") || mappedProjectIds.contains("synapse.config.project.mapping")){
			return allProjects;
		}

		if(allProjects != null && mappedProjectIds != null){
			for(Project p : allProjects){
				if(mappedProjectIds.contains(String.valueOf(p.getId()))){
					mappedProjects.add(p);
				}
			}
		}

		return mappedProjects;
	}

	public Set<NavigableField> getFilteredXAxisFields () {
		return AxisLegend.getXAxisLegends(getLoggedInUser());
	}

	public Set<NavigableField> getFilteredYAxisFields() {
		return AxisLegend.getYAxisLegends(getLoggedInUser());
	}

	/**
	 * Drops the first and last character, which strips the brackets from a collection's toString,
	 * so "[A, B]" becomes "A, B" and "[]" becomes empty; null or blank input returns empty.
	 */
	public String getDefectKeys(String rawKeys) {
		if (rawKeys != null && rawKeys.trim().length() > 0) {
			return rawKeys.substring(1 ,rawKeys.length()-1);
		}
		return "";
	}

	/**
	 * Strips the brackets like getDefectKeys, then removes every space, including those inside a
	 * value, so "[In Progress, Done]" becomes "InProgress,Done".
	 */
	public String getDefectIds(String rawKeys) {
		if (rawKeys != null && rawKeys.trim().length() > 0) {
			return rawKeys.substring(1 ,rawKeys.length()-1).replaceAll(" ", "");
		}
		return "";
	}


	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	public String getxAxis() {
		return xAxis;
	}

	public void setxAxis(String xAxis) {
		this.xAxis = xAxis;
	}

	public String getyAxis() {
		return yAxis;
	}

	public void setyAxis(String yAxis) {
		this.yAxis = yAxis;
	}

	public String getTestPlan() {
		return testPlan;
	}

	public void setTestPlan(String testPlan) {
		this.testPlan = testPlan;
	}

	public String getTestCycle() {
		return testCycle;
	}

	public void setTestCycle(String testCycle) {
		this.testCycle = testCycle;
	}

	public String getChartLabels() {
		return chartLabels;
	}

	public String getYaxisLabels() {
		return yaxisLabels;
	}

	public List<KeyValueBean<String, String>> getChartDataSet() {
		return chartDataSet;
	}

	public Collection<Issue> getDefects() {
		return defects;
	}

	public String getSelectedProjectKey() {
		return selectedProjectKey;
	}

	public void setSelectedProjectKey(String selectedProjectKey) {
		this.selectedProjectKey = selectedProjectKey;
	}

	public DefectMatrixReportOutputBean getDefectMatrixBean() {
		return defectMatrixBean;
	}

	public String[] getXaxisLegends() {
		return xaxisLegends;
	}

	public String[] getYaxisLegends() {
		return yaxisLegends;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getTestPlanName() {
		return testPlanName;
	}

	public String getTestCycleName() {
		return testCycleName;
	}

	public String getXaxisText() {
		return xaxisText;
	}

	public String getYaxisText() {
		return yaxisText;
	}

	public void setXaxisText(String xaxisText) {
		this.xaxisText = xaxisText;
	}

	public void setYaxisText(String yaxisText) {
		this.yaxisText = yaxisText;
	}

	public String getXaxisLabelIds() {
		return xaxisLabelIds;
	}

	public String getYaxisLabelIds() {
		return yaxisLabelIds;
	}

	public boolean isAdhocRunDefects() {
		return adhocRunDefects;
	}

	public void setAdhocRunDefects(boolean adhocRunDefects) {
		this.adhocRunDefects = adhocRunDefects;
	}
}
