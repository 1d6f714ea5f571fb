/*
 * Builds the ad hoc test run report for one project, both as an on-page view and as a spreadsheet
 * download. The configuration step and the report step both fill in a saved-filter widget for the
 * current user and project. The report step then loads ad hoc runs, either all of them or those in
 * a date range. It groups the runs by test case key and resolves the matching test case issues,
 * narrowing them by JQL search when a query was supplied. The template reads the resulting issue
 * list and run map through the getters. The export step leaves this work to AdhocRunReportHelper
 * and streams its HTML output straight to the response.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.report.adhoc.AdhocRunReportHelper;
import com.zalviria.synapse.report.adhoc.AdhocRunReportInputBean;
import com.zalviria.synapse.report.adhoc.AdhocRunReportOutputBean;
import com.zalviria.synapse.service.TestRunService;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

public class AdhocTestRunReportAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = Logger.getLogger(AdhocTestRunReportAction.class);
	
	private String contextPath;

	private String projectKey;
	
	private String jql;
	
	private final JqlQueryParser jqlQueryParser;
	
	private final SearchService searchService;

	private final JiraAuthenticationContext jiraAuthenticationContext;
	
	private final SynapseConfig synapseConfig;
	
	private final I18nHelper i18nHelper;
	
	private final TestRunService runService;
	
	/**
	 * Stays null until a report is generated, and also when the JQL fails to parse, so the view
	 * must tolerate null.
	 */
	private List<Issue> tcIssues = null;
	
	/**
	 * Keyed by test case issue key; each list holds the runs that will be shown for that test
	 * case.
	 */
	private Map<String, List<TestRunOutputBean>> tcTestRunMap = null;
	
	private IssueManager issueManager;
	
	private String executionType;
	
	private String startDate;
	
	private String endDate;
	
	private String source;
	
	private String baseUrl;
	
	private DateTimeFormatter dateTimeFormatter;
	
	private final SynapseFilterService synapseFilterService;
	
	private SynapseFilterComponentDisplayBean filterComponent;
	
	public AdhocTestRunReportAction(JqlQueryParser jqlQueryParser, SearchService searchService,
			JiraAuthenticationContext jiraAuthenticationContext, SynapseConfig synapseConfig, 
			TestRunService runService, I18nHelper i18nHelper, IssueManager issueManager, 
			DateTimeFormatter dateTimeFormatter, SynapseFilterService synapseFilterService){
		super();
		this.jqlQueryParser = jqlQueryParser;
		this.searchService = searchService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.synapseConfig = synapseConfig;
		this.i18nHelper = i18nHelper;
		this.runService = runService;
		this.issueManager = issueManager;
		// The formatter is narrowed here to the logged-in user's settings and the complete style,
		// so getDateTimeFormatter and the export helper both use that form.
		this.dateTimeFormatter = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE);
		this.synapseFilterService = synapseFilterService;
	}
	
	/**
	 * configureFilterComponent reads the projectKey field as it stands at that point. The request
	 * parameter is copied into the field only after the component has been built.
	 */
	public String doShowConfiguration(){
		HttpServletRequest request = ExecutingHttpRequest.get();
		this.contextPath = request.getContextPath();
		this.configureFilterComponent();
		this.projectKey = ActionContext.getRequest().getParameter("projectKey");
		return "success";
	}
	
	/**
	 * Builds the saved-filter widget and fills it with the current user's filters for the project
	 * and this report module. If the filter service raises InvalidDataException, the error is
	 * logged and the widget is left without a filter list.
	 */
	private void configureFilterComponent(){
		Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
		filterComponent = new SynapseFilterComponentDisplayBean(i18nHelper.getText("synapse.filter.component.config.label"));
		filterComponent.setDefaultLabel(i18nHelper.getText("synapse.filter.component.config.default.label"));
		filterComponent.setEditLabel(i18nHelper.getText("synapse.filter.component.config.edit.label"));
		filterComponent.setDeleteLabel(i18nHelper.getText("synapse.filter.component.config.delete.label"));
		filterComponent.setClearLabel(i18nHelper.getText("synapse.filter.component.config.clear.label"));
		filterComponent.setContextPath(contextPath);
		filterComponent.setProjectId(project.getId());
		filterComponent.setCategory("report");
		filterComponent.setModule(SynapseFilterModuleEnum.ADHOC_RUN_REPORT);	
		filterComponent.setAddFilterCallback("addAdhocRunConfigFilter");
		filterComponent.setEditFilterCallback("editAdhocRunConfigFilter");
		filterComponent.setDeleteFilterCallback("deleteAdhocRunConfigFilter");
		filterComponent.setClearFilterCallback("clearAdhocRunConfigFilter");
		filterComponent.setFilterCallback("filterAdhocRunConfig");
		try {
			ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			List<SynapseFilterOutputBean> availableFilters = synapseFilterService.getFilters(String.valueOf(user.getId()), 
					project.getId(), SynapseFilterModuleEnum.ADHOC_RUN_REPORT.getName());
			filterComponent.setFilters(availableFilters);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e);
		}
	}
	
	public String doGenerateReport(){
		log.debug("Adhoc Test run report starts ..");
		getReportData();
		// Called for its side effect: it refreshes the baseUrl field from the application
		// properties so the view can build absolute links.
		getBaseUrl();
		// Tells the shared template it is rendering the on-page report rather than the export.
		source = "report";
		log.debug("Adhoc Test run report ends ..");
		return "success";
	}
	
	/**
	 * Fills tcTestRunMap and tcIssues from ad hoc runs and the optional JQL, and reports problems
	 * as action error messages instead of throwing. The projectKey local below shadows the field
	 * and is read straight from the request.
	 */
	private void getReportData(){
		this.contextPath = ActionContext.getRequest().getContextPath();
		this.configureFilterComponent();
		
		String projectKey = ActionContext.getRequest().getParameter("projectKey");
		executionType = ActionContext.getRequest().getParameter("executionType");
		startDate = ActionContext.getRequest().getParameter("startDate");
		endDate = ActionContext.getRequest().getParameter("endDate");
		
		log.debug("jql : " + jql);
		log.debug("executionType : " + executionType);
		log.debug("startDate : " + startDate);
		log.debug("endDate : " + endDate);
		log.debug("projectKey : " + projectKey);
		
		// A blank query is turned into null so the branch below treats it the same as no query at
		// all.
		if(StringUtils.isBlank(jql)){
			this.jql = null;
		}
		Map<String, List<TestRunOutputBean>> tcTestRunMap = new HashMap<String, List<TestRunOutputBean>>();
		List<Issue> tcIssues = new ArrayList<Issue>();
		List<TestRunOutputBean> testRunBeans = null;
		try{
			// With no start date, every ad hoc run is loaded. Otherwise both bounds are parsed, so
			// a start date with a blank end date makes the end parse fail. That case gives the
			// invalid-date message and leaves testRunBeans null.
			if(StringUtils.isBlank(startDate)){
				testRunBeans = runService.getAllAdhocTestRuns();
			}else{
				try {
					testRunBeans = runService.getAdhocTestRunsBetweenRange(getTimeStamp(startDate), getTimeStamp(endDate));
				} catch (ParseException e1) {
					addErrorMessage(i18nHelper.getText("synapse.adhoc.testrun.invalid.date"));
					log.debug("Date parse exception : "+e1.getMessage());
				}
			}
			if(testRunBeans != null){
				log.debug("Adhoc runs : " + testRunBeans.size());
			}	
		} catch (InvalidDataException e1) {
			addErrorMessage(i18nHelper.getText("synapse.adhoc.testrun.enddate.required"));
			log.debug("Invalid data exception : "+e1.getMessage());
		}
		
		// JQL path: the search itself decides which test cases appear, restricted to the project
		// and to test cases that have runs.
		if(StringUtils.isNotBlank(jql)) { 
			Query jqlQuery=null;
			try {
				jqlQuery=jqlQueryParser.parseQuery(jql);
			} catch (JqlParseException e) {
				log.debug("Error while parsing the jql search query : "+e.getMessage());
				addErrorMessage(e.getMessage());
				// A bad query ends the method early and leaves the output fields as they were.
				return;
			}
			JqlClauseBuilder jqlClauseBuilder= JqlQueryBuilder.newClauseBuilder(jqlQuery);
			List<TestRunOutputBean> tmpRunBean=null;	
			if(testRunBeans != null && testRunBeans.size() > 0){
				jqlClauseBuilder.and().project(projectKey);
				jqlClauseBuilder.and().sub();
				// The first test case that resolves seeds the parenthesised group, so that every
				// later or() has a clause on its left. If no run maps to an existing issue, the
				// report has nothing to show.
				Issue testCase = null;
				for(TestRunOutputBean firstBean : testRunBeans){
					testCase = issueManager.getIssueObject(firstBean.getTestCaseId());
					if(testCase != null){
						break;
					}
				}
				if(testCase == null){
					addErrorMessage(i18nHelper.getText("synapse.adhoc.testrun.norecords"));
					return;
				}
				jqlClauseBuilder.issue(testCase.getKey());				
				// Grouping rule: the first run seen for a test case is always kept. Later runs are
				// added only when executionType is "all". For runs R1 and R2 on TC-1 and R3 on
				// TC-2, "all" gives {TC-1:[R1,R2], TC-2:[R3]}, and any other value gives
				// {TC-1:[R1], TC-2:[R3]}.
				for(TestRunOutputBean runBean : testRunBeans){
					testCase = issueManager.getIssueObject(runBean.getTestCaseId());
					if(testCase == null){
						continue;
					}
					tmpRunBean = tcTestRunMap.get(testCase.getKey());  
					if(tmpRunBean == null){
						tmpRunBean = new ArrayList<TestRunOutputBean>();
						tmpRunBean.add(runBean);
					}else if(executionType.equals("all")){
						tmpRunBean.add(runBean);
					}
					tcTestRunMap.put(testCase.getKey(), tmpRunBean);	
					// Each resolved test case becomes an "OR issue = key" term, including the seed
					// case again. The final query reads: user JQL AND project = key AND (issue =
					// k1 OR issue = k1 OR ...).
					jqlClauseBuilder.or().issue(testCase.getKey());
				}
				jqlClauseBuilder.endsub();
				this.tcTestRunMap = tcTestRunMap;
				Query query=jqlClauseBuilder.buildQuery();
				log.debug("query string for adhoc runs : "+query.getQueryString());
				try {
					// The unlimited pager returns every match in one call, so the page never
					// paginates the issue list.
					SearchResults tcResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(), query, PagerFilter.getUnlimitedFilter());
					log.debug("tcResults.getIssues() : "+tcResults.getIssues());
					tcIssues=tcResults.getIssues();
					if(tcIssues != null){
						log.debug("tcIssues size : "+tcIssues.size());
					}					
					this.tcIssues = tcIssues ; 
				} catch (SearchException e) {
					log.debug("Exception while search results for the jql query: "+e.getMessage());
					addErrorMessage("Unexpected error, please try again");
				}			
			}else{
				log.debug("No adhoc runs found for the search criteria");
				addErrorMessage(i18nHelper.getText("synapse.adhoc.testrun.norecords"));
			}
		}else{
			// Non-JQL path: no search is made; test cases are taken directly from the runs.
			List<TestRunOutputBean> tmpRunBean = null;
			if(testRunBeans != null && testRunBeans.size() > 0){
				for(TestRunOutputBean runBean : testRunBeans){
					Issue testCase = issueManager.getIssueObject(runBean.getTestCaseId());
					if(testCase != null){
						tmpRunBean = tcTestRunMap.get(testCase.getKey());
						if(tmpRunBean == null){
							tmpRunBean = new ArrayList<TestRunOutputBean>();
							tmpRunBean.add(runBean);
							// The issue is added only when its first run is seen, which keeps
							// tcIssues free of duplicates. It is also added only when it belongs
							// to the requested project, while the run map still holds entries for
							// test cases from other projects.
							Issue tcIssue = issueManager.getIssueByKeyIgnoreCase(testCase.getKey());
							if(tcIssue.getProjectObject().getKey().equals(projectKey)){
								log.debug("tcIssue : " + tcIssue.getKey());
								tcIssues.add(tcIssue);	
							}
						}else if(executionType.equals("all")){
							tmpRunBean.add(runBean);
						}
						this.tcIssues = tcIssues;
						tcTestRunMap.put(testCase.getKey(), tmpRunBean);
					}
					this.tcTestRunMap = tcTestRunMap;
				}
			}else{
				log.debug("No adhoc runs found for the search criteria");
				addErrorMessage(i18nHelper.getText("synapse.adhoc.testrun.norecords"));
			}	
			if(log.isDebugEnabled()){
				log.debug("Test cases in get report data: " + this.tcIssues);
			}
		}
	}
	
	/**
	 * Reads every criterion from the request, including the raw jql parameter, because the export
	 * does not reuse state from an earlier report call.
	 */
	public String doExportReport(){
		source = "export";
		String searchText = ActionContext.getRequest().getParameter("jql");
		executionType = ActionContext.getRequest().getParameter("executionType");
		startDate = ActionContext.getRequest().getParameter("startDate");
		endDate = ActionContext.getRequest().getParameter("endDate");
		projectKey = ActionContext.getRequest().getParameter("projectKey");
		
		if(log.isDebugEnabled()){
			log.debug("Test cases in get export data: " + tcIssues);
		}
		HttpServletResponse response = ServletActionContext.getResponse();
		// These headers make the browser save the helper's HTML output as an .xls attachment.
		response.setContentType("application/xls");
		response.setHeader("Content-Disposition", "attachment; filename=\"AdhocTestRunReport.xls\"");
		try {
			this.contextPath = ActionContext.getRequest().getContextPath();
			AdhocRunReportHelper adhocRunReportHelper = new AdhocRunReportHelper(dateTimeFormatter, runService, i18nHelper, jqlQueryParser, searchService, synapseConfig);
			AdhocRunReportInputBean adhocRunReportInputBean = new AdhocRunReportInputBean();
			adhocRunReportInputBean.setContextPath(contextPath);
			adhocRunReportInputBean.setProjectKey(projectKey);
			adhocRunReportInputBean.setExecutionType(executionType);
			adhocRunReportInputBean.setStartDate(startDate);
			adhocRunReportInputBean.setEndDate(endDate);
			adhocRunReportInputBean.setJqlText(searchText);
			// The excelReport flag tells the helper to produce the spreadsheet form of its HTML.
			adhocRunReportInputBean.setExcelReport(true);
			adhocRunReportInputBean.setTimeTrackingEnabled(isTimeTrackingEnabled());
			adhocRunReportInputBean.setUser(getLoggedInUser());
			AdhocRunReportOutputBean	adhocRunReportOutputBean = adhocRunReportHelper.getReportData(adhocRunReportInputBean);		
			response.getWriter().write(adhocRunReportHelper.getHtml(adhocRunReportOutputBean));			
		} catch(Exception e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			addErrorMessage("Unexpected error, please try again");
			return "error";
		}
		
		// "none" is returned after the body has been written, so no view is rendered on top of it.
		// Any exception above instead returns "error" with a generic message.
		return "none";
	}

	/**
	 * Drops the first and last characters, meant as the brackets of a printed list, and removes
	 * all spaces: "[A-1, A-2]" becomes "A-1,A-2". A null or blank input returns an empty string.
	 */
	public String getDefectKeys(String rawKeys){
		if(rawKeys != null && rawKeys.trim().length() > 0){
			return rawKeys.substring(1, rawKeys.length()-1).replaceAll(" ", "");
		}else{
			return "";
		}
	}

	public List<Issue> getTcIssues() {
		return tcIssues;
	}

	public void setTcIssues(List<Issue> tcIssues) {
		this.tcIssues = tcIssues;
	}

	@Override
	public DateTimeFormatter getDateTimeFormatter() {
		return dateTimeFormatter;
	}

	public void setDateTimeFormatter(DateTimeFormatter dateTimeFormatter) {
		this.dateTimeFormatter = dateTimeFormatter;
	}
	
	public Map<String, List<TestRunOutputBean>> getTcTestRunMap() {
		return tcTestRunMap;
	}


	public void setTcTestRunMap(Map<String, List<TestRunOutputBean>> tcTestRunMap) {
		this.tcTestRunMap = tcTestRunMap;
	}


	public String getExecutionType() {
		return executionType;
	}


	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}

	
	public String getStartDate() {
		return startDate;
	}

	
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	
	public String getEndDate() {
		return endDate;
	}

	
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	
	/**
	 * Parses a yyyy-MM-dd string into a Timestamp at midnight of that day in the JVM's default
	 * time zone. A new SimpleDateFormat is made on each call so no formatter instance is shared.
	 * The format is lenient by default, so out-of-range fields roll over rather than fail. An
	 * empty string throws ParseException.
	 */
	public Timestamp getTimeStamp(String startDate) throws ParseException{
		log.debug("Date string : "+startDate);
		DateFormat formatter;  
		formatter = new SimpleDateFormat("yyyy-MM-dd");  	
		Timestamp timeStampDate = null;
		Date date = formatter.parse(startDate);  
		log.debug("Date : "+date);
		timeStampDate = new Timestamp(date.getTime());
		log.debug("timeStampDate : "+timeStampDate);
		return timeStampDate; 
	}

	public String getJql() {
		return jql;
	}
	
	public void setJql(String jql) {
		this.jql = jql;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * Unlike a plain getter, this reloads the base URL from the application properties and stores
	 * it on each call.
	 */
	public String getBaseUrl(){
		baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		return baseUrl;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	
	public  boolean isTimeTrackingEnabled() {
		return synapseConfig.isTimeTrackingEnabled();
	}
	
	public SynapseFilterComponentDisplayBean getFilterComponent() {
		return filterComponent;
	}

}
