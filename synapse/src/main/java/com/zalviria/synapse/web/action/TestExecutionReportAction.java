/*
 * Renders and exports test-execution reports for one project. The two show-configuration entry
 * points only prepare the saved-filter widget for their report module. The two generate entry
 * points read the tester, project, plan, cycle and date parameters from the current request and
 * check the date range. They fill one TestExecutionReportInputBean, and a handler from the factory
 * fetches test runs and builds a statistics map that one or more handlers then render into view
 * strings for the page. The export entry point runs the same handler chain for a single report
 * type named by the request and writes the handler's export view directly to the servlet response.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.report.testexecution.AbstractTestExecutionReportHandler;
import com.zalviria.synapse.report.testexecution.TestExecBasedReportStatisticsBean;
import com.zalviria.synapse.report.testexecution.TestExecutionReportFactory;
import com.zalviria.synapse.report.testexecution.TestExecutionReportInputBean;
import com.zalviria.synapse.service.TestCycleService;
import com.opensymphony.util.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

public class TestExecutionReportAction extends JiraWebActionSupport{

	private static final Logger log = Logger.getLogger(TestExecutionReportAction.class);

	/**
	 * Resolves message keys for the filter-widget labels and for the date-validation error
	 * messages.
	 */
	private I18nHelper i18nHelper;

	private TestCycleService testCycleService;
	private String projectKey;
	private String currentProjectKey;
	private Project project;
	private String contextPath;
	private String tester;
	private String testPlanId;
	private Issue testPlan;
	private String testCycleId;
    private String reportType;
    private SynapseFilterComponentDisplayBean filterComponent;
    private SynapseFilterService synapseFilterService;
    /**
     * Looks up report handlers by string name; every generate and export path gets its handler
     * from here.
     */
    private TestExecutionReportFactory tebasedReportFactory;
    /**
     * View strings filled by doGenerateReport, one per handler, each rendered from the same
     * statistics map.
     */
    private String tcExecVsTesterView;
    private String tcExecVsTestCycleView;
    private String testerVsDefectView;
    private String testCycleVsDefectView;
    /**
     * View strings filled by doGenerateExecDateWiseReport from the date-wise statistics map.
     */
    private String execDateVsTesterExecRuns;
    private String execDateVsDefectRaised;
    private SynapseConfig synapseConfig;
    /**
     * Active cycles of the chosen plan; filled only when a plan is given without a cycle,
     * otherwise left as bound.
     */
    private List<TestCycleOutputBean> testCycles;
    /**
     * After a generate call this holds the cycle's display name rather than its id whenever a
     * cycle id was supplied.
     */
    private String testCycle;
    /**
     * Raw request strings in yyyy-MM-dd form; they are passed to the input bean unparsed, and only
     * the generate methods parse them for checking.
     */
    private String fromDate;
    private String toDate;
    private TextUtils textUtils;

	public TextUtils getTextUtils() {
		return textUtils;
	}

	public TestExecutionReportAction(I18nHelper i18nHelper, TestCycleService testCycleService,
	        SynapseFilterService synapseFilterService, TestExecutionReportFactory reportFactory, SynapseConfig synapseConfig) {
		this.i18nHelper = i18nHelper;
		this.testCycleService = testCycleService;
        this.synapseFilterService = synapseFilterService;
        this.tebasedReportFactory = reportFactory;
        this.synapseConfig = synapseConfig;
        // Exposed to the page through getTextUtils.
        textUtils = new TextUtils();
	}

	/**
	 * Always returns success: configureFilters catches InvalidDataException itself, so a filter
	 * lookup failure only leaves the widget without a filter list.
	 */
	public String doShowConfiguration()
	{
	    configureFilters(SynapseFilterModuleEnum.MODULE_TEST_EXEC_BASED_REPORT);
		return "success";
	}
	
	/**
	 * Same as doShowConfiguration, but the widget is bound to the execution-date-wise report
	 * module, so its saved filters are kept apart from the other report's.
	 */
	public String doShowExecDateWiseConfiguration()
	{
	    configureFilters(SynapseFilterModuleEnum.MODULE_EXEC_DATE_WISE_REPORT);
		return "success";
	}

    /**
     * Builds the filter widget on the action for the given module; both generate methods call it
     * again on their error paths so the error page can show the configuration form.
     */
    private void configureFilters(SynapseFilterModuleEnum moduleName)
    {
	    HttpServletRequest request = ExecutingHttpRequest.get();
        contextPath = request.getContextPath();
        String projectKey = ActionContext.getRequest().getParameter("projectKey");
        // A missing or unknown projectKey parameter falls back to the project selected in the
        // browsing context; the result is then used without a further null check.
        Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
        if(project==null){
        	project = getSelectedProject();
        }
        // Labels come from i18n keys, and the callback strings are handed to the widget verbatim,
        // so renaming them means renaming the functions the widget is told to call.
        filterComponent = new SynapseFilterComponentDisplayBean(i18nHelper.getText("synapse.filter.component.config.label"));
        filterComponent.setDefaultLabel(i18nHelper.getText("synapse.filter.component.config.default.label"));
        filterComponent.setEditLabel(i18nHelper.getText("synapse.filter.component.config.edit.label"));
        filterComponent.setDeleteLabel(i18nHelper.getText("synapse.filter.component.config.delete.label"));
        filterComponent.setClearLabel(i18nHelper.getText("synapse.filter.component.config.clear.label"));
        filterComponent.setContextPath(contextPath);
        filterComponent.setProjectId(project.getId());
        filterComponent.setCategory("report");
        filterComponent.setModule(moduleName);        
        filterComponent.setAddFilterCallback("addTestExecutionBasedConfigFilter");
        filterComponent.setEditFilterCallback("editTestExecutionBasedConfigFilter");
        filterComponent.setDeleteFilterCallback("deleteTestExecutionBasedConfigFilter");
        filterComponent.setClearFilterCallback("clearTestExecutionBasedConfigFilter");
        filterComponent.setFilterCallback("filterTestExecutionBasedConfig");  
        
        try
        {
            // Saved filters are scoped by the logged-in user's id as a string, the project id and
            // the module name, so each user sees only their own filters for that report.
            ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            List<SynapseFilterOutputBean> availableFilters = synapseFilterService.getFilters(String.valueOf(user.getId()),
                    project.getId(), moduleName.getName());
            filterComponent.setFilters(availableFilters);
        }
        catch (InvalidDataException e)
        {
            log.debug(e.getMessage(), e);
            log.error(e);
        }
    }

	/**
	 * Returns error with a message when the date range is invalid or any handler throws
	 * InvalidDataException; otherwise success with four report views and the plan and cycle
	 * context set.
	 */
	public String doGenerateReport()
	{
		log.debug("Generate report starts..");
		HttpServletRequest request = ExecutingHttpRequest.get();
		String tester = request.getParameter("tester");
        contextPath = request.getContextPath();
        // currentProjectKey is the project selected in the browsing context, while projectKey
        // comes from the request and picks the project the report is run against.
        currentProjectKey = getSelectedProject().getKey();
        projectKey = request.getParameter("projectKey");
		project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(projectKey);
		String cycleIdString = request.getParameter("testCycle");
        String planKeyString = request.getParameter("testPlan");
        // testPlanIssue can be null; every later use below checks for that.
        Issue testPlanIssue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(planKeyString);
        fromDate = request.getParameter("fromDate");
        log.debug("fromDate.."+fromDate);
        toDate = request.getParameter("toDate");
        log.debug("toDate.."+toDate);
        try {
        	// The date order is checked only when both dates are given and no plan is chosen; with
        	// a plan, the dates go into the input bean unchecked.
        	if(StringUtils.isNotBlank(fromDate) && StringUtils.isNotBlank(toDate) && StringUtils.isBlank(planKeyString)) {
        		// SimpleDateFormat is lenient by default, so out-of-range fields such as month 13
        		// roll over into a later date instead of failing; only text that does not match
        		// the pattern raises ParseException.
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        		try {
        			Date date1 = sdf.parse(fromDate);
        			Date date2 = sdf.parse(toDate);
        			// A from-date one day after the to-date gives compareTo greater than zero and
        			// is rejected; equal dates give 0 and pass, so a single-day range is allowed.
        			if(date1.compareTo(date2)>0) {
        				log.debug("fromDate is after toDate");
        				configureFilters(SynapseFilterModuleEnum.MODULE_TEST_EXEC_BASED_REPORT);
        				// Thrown inside the outer try, so it lands in the outer catch and the
        				// method returns error with this message.
        				throw new InvalidDataException(i18nHelper.getText("synapse.req.based.report.executeddate.error"));
        			}
        		} catch (ParseException e) {
            		log.debug("fromDate is after toDate");
            		configureFilters(SynapseFilterModuleEnum.MODULE_TEST_EXEC_BASED_REPORT);
            		throw new InvalidDataException(i18nHelper.getText("synapse.req.based.report.executeddate.parse.error"));
        		}
        	}
        	TestExecutionReportInputBean reportInputBean = new TestExecutionReportInputBean();
        	// A non-numeric cycle id makes Integer.valueOf throw NumberFormatException, which the
        	// InvalidDataException catch below does not handle, so it propagates out of the
        	// action.
        	reportInputBean.setCycleId(StringUtils.isBlank(cycleIdString) ? null : Integer.valueOf(cycleIdString));
        	reportInputBean.setTpKey(testPlanIssue != null ? testPlanIssue.getKey() : null);
        	reportInputBean.setTpId(testPlanIssue != null ? testPlanIssue.getId() : null);
        	reportInputBean.setExecutionStartDate(fromDate);
        	reportInputBean.setExecutionEndDate(toDate);
        	reportInputBean.setTester(tester);
        	reportInputBean.setProject(project);
			AbstractTestExecutionReportHandler reportHandler;
			// Only this first handler fetches test runs and builds statMap; the three handlers
			// below render that same map, so all four views describe one set of test runs.
			reportHandler = tebasedReportFactory.getReportHandler("TestCaseExecutionVsTesterReport");
			List<TestRunOutputBean> testruns = reportHandler.getTestRunsForReport(reportInputBean);
			log.debug("testruns : "+testruns);
        	// Two-level map keyed by strings; the meaning of both key levels is defined by the
        	// handler's getStatisticsBean.
        	Map<String, Map<String, TestExecBasedReportStatisticsBean>> statMap = reportHandler.getStatisticsBean(testruns);
        	log.debug("statMap : "+statMap);
        	String reportView = reportHandler.getReportView(statMap, reportInputBean);  
        	setTcExecVsTesterView(reportView);
        	reportHandler = tebasedReportFactory.getReportHandler("TestExecutionVsTestCycle");
        	setTcExecVsTestCycleView(reportHandler.getReportView(statMap, reportInputBean));
    		reportHandler = tebasedReportFactory.getReportHandler("TesterVsDefectReport");
        	setTesterVsDefectView(reportHandler.getReportView(statMap, reportInputBean));
        	reportHandler = tebasedReportFactory.getReportHandler("TestCycleVsDefectReport");
        	setTestCycleVsDefectView(reportHandler.getReportView(statMap, reportInputBean));
        	// Plan without cycle: load the plan's active cycles. Any other case: reread the cycle
        	// parameter and replace it with the cycle's name. When no cycle is given, testCycle
        	// keeps the blank parameter value.
        	if(StringUtils.isBlank(cycleIdString) && testPlanIssue != null) {
        		testCycles = testCycleService.getActiveCycles(testPlanIssue.getId());
        	}
        	else {
        		testCycle = request.getParameter("testCycle");
        		if(StringUtils.isNotBlank(testCycle)) {
        			testCycle = testCycleService.getCycle(Integer.valueOf(testCycle)).getName();
        		}
        	}
        	// Plan and cycle id are stored only on success; the error path returns before reaching
        	// here.
        	this.testPlan = testPlanIssue;
    		this.testCycleId = cycleIdString;
        } catch (InvalidDataException e) {
        	log.debug(e.getMessage(), e);
        	configureFilters(SynapseFilterModuleEnum.MODULE_TEST_EXEC_BASED_REPORT);
            addErrorMessage(e.getMessage());
            return "error";
        }
		return "success";
	}
	
	/**
	 * Same flow as doGenerateReport, but statMap comes from the ExecutedDateVsTesterExecRuns
	 * handler and only two views are rendered. Error paths rebuild the widget for the date-wise
	 * module.
	 */
	public String doGenerateExecDateWiseReport()
	{
		log.debug("Generate execution date wise report starts..");
		HttpServletRequest request = ExecutingHttpRequest.get();
		String tester = request.getParameter("tester");
        contextPath = request.getContextPath();
        currentProjectKey = getSelectedProject().getKey();
        projectKey = request.getParameter("projectKey");
		project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(projectKey);
		String cycleIdString = request.getParameter("testCycle");
        String planKeyString = request.getParameter("testPlan");
        Issue testPlanIssue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(planKeyString);
        fromDate = request.getParameter("fromDate");
        log.debug("fromDate.."+fromDate);
        toDate = request.getParameter("toDate");
        log.debug("toDate.."+toDate);
        try {
        	// Same rule as in doGenerateReport: the date order is checked only when both dates are
        	// set and no plan key is given.
        	if(StringUtils.isNotBlank(fromDate) && StringUtils.isNotBlank(toDate) && StringUtils.isBlank(planKeyString)) {
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        		try {
        			Date date1 = sdf.parse(fromDate);
        			Date date2 = sdf.parse(toDate);
        			if(date1.compareTo(date2)>0) {
        				log.debug("fromDate is after toDate");
        				configureFilters(SynapseFilterModuleEnum.MODULE_EXEC_DATE_WISE_REPORT);
        				throw new InvalidDataException(i18nHelper.getText("synapse.req.based.report.executeddate.error"));
        			}
        		} catch (ParseException e) {
            		log.debug("fromDate is after toDate");
            		configureFilters(SynapseFilterModuleEnum.MODULE_EXEC_DATE_WISE_REPORT);
            		throw new InvalidDataException(i18nHelper.getText("synapse.req.based.report.executeddate.parse.error"));
        		}
        	}
        	TestExecutionReportInputBean reportInputBean = new TestExecutionReportInputBean();
        	reportInputBean.setCycleId(StringUtils.isBlank(cycleIdString) ? null : Integer.valueOf(cycleIdString));
        	reportInputBean.setTpKey(testPlanIssue != null ? testPlanIssue.getKey() : null);
        	reportInputBean.setTpId(testPlanIssue != null ? testPlanIssue.getId() : null);
        	reportInputBean.setExecutionStartDate(fromDate);
        	reportInputBean.setExecutionEndDate(toDate);
        	reportInputBean.setTester(tester);
        	reportInputBean.setProject(project);
			AbstractTestExecutionReportHandler reportHandler;
			// This handler builds statMap, and ExecutedDateVsDefect below renders that same map.
			reportHandler = tebasedReportFactory.getReportHandler("ExecutedDateVsTesterExecRuns");
			List<TestRunOutputBean> testruns = reportHandler.getTestRunsForReport(reportInputBean);
			log.debug("testruns : "+testruns);
        	Map<String, Map<String, TestExecBasedReportStatisticsBean>> statMap = reportHandler.getStatisticsBean(testruns);
        	log.debug("statMap : "+statMap);
        	String reportView = reportHandler.getReportView(statMap, reportInputBean);  
        	setExecDateVsTesterExecRuns(reportView);
        	reportHandler = tebasedReportFactory.getReportHandler("ExecutedDateVsDefect");
        	setExecDateVsDefectRaised(reportHandler.getReportView(statMap, reportInputBean));
        	// Same plan/cycle context resolution as in doGenerateReport, so the date-wise page
        	// gets the same cycle list or cycle name.
        	if(StringUtils.isBlank(cycleIdString) && testPlanIssue != null) {
        		testCycles = testCycleService.getActiveCycles(testPlanIssue.getId());
        	}
        	else {
        		testCycle = request.getParameter("testCycle");
        		if(StringUtils.isNotBlank(testCycle)) {
        			testCycle = testCycleService.getCycle(Integer.valueOf(testCycle)).getName();
        		}
        	}
        	this.testPlan = testPlanIssue;
    		this.testCycleId = cycleIdString;
        } catch (InvalidDataException e) {
        	log.debug(e.getMessage(), e);
        	configureFilters(SynapseFilterModuleEnum.MODULE_EXEC_DATE_WISE_REPORT);
            addErrorMessage(e.getMessage());
            return "error";
        }
		return "success";
	}

	/**
	 * Unlike the generate methods, it does not check the date order and sets no tester on the
	 * input bean. On success it returns none after writing the body itself.
	 */
	public String doExportReport()
    {
            HttpServletRequest request = ExecutingHttpRequest.get();
            contextPath = request.getContextPath();
            projectKey = request.getParameter("projectKey");
            project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(projectKey);
            fromDate = request.getParameter("fromDate");
            log.debug("fromDate.."+fromDate);
            toDate = request.getParameter("toDate");
            log.debug("toDate.."+toDate);
            String cycleIdString = request.getParameter("testCycle");
            String planKeyString = request.getParameter("testPlan");
            // Local value taken straight from the request, not the reportType field; it selects
            // which handler runs.
            String reportType = request.getParameter("reportType");
            log.debug("cycleIdString.." + cycleIdString);
            log.debug("planKeyString.." + planKeyString);
            Issue testPlanIssue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(planKeyString);
            log.debug("planKeyString.." + planKeyString);
    		TestExecutionReportInputBean reportInputBean = new TestExecutionReportInputBean();
        	reportInputBean.setCycleId(StringUtils.isBlank(cycleIdString) ? null : Integer.valueOf(cycleIdString));
        	reportInputBean.setTpKey(testPlanIssue != null ? testPlanIssue.getKey() : null);
        	reportInputBean.setTpId(testPlanIssue != null ? testPlanIssue.getId() : null);
        	reportInputBean.setExecutionStartDate(fromDate);
        	reportInputBean.setExecutionEndDate(toDate);
        	reportInputBean.setProject(project);
            String exportView = "";
            String exportFileName = "";
			try {
				AbstractTestExecutionReportHandler reportHandler = null;
				// The same handler both computes the statistics and produces the export text and
				// file name, so the export uses a single handler's map shape.
				reportHandler = tebasedReportFactory.getReportHandler(reportType);
				List<TestRunOutputBean> testruns = reportHandler.getTestRunsForReport(reportInputBean);
				log.debug("testruns : "+testruns);
	        	Map<String, Map<String, TestExecBasedReportStatisticsBean>> statMap = reportHandler.getStatisticsBean(testruns);
	        	log.debug("statMap : "+statMap);
	        	exportView = reportHandler.getExportView(statMap, reportInputBean);
	        	exportFileName = reportHandler.getExportFileName();
			} catch (InvalidDataException e1) {
				log.debug(e1.getMessage());
				addErrorMessage(e1.getMessage());
				return "error";
			}
    		// The content type and attachment header are set before the body is written, so the
    		// browser receives the text as a download named after the handler's file name plus
    		// .xls.
    		HttpServletResponse response = ServletActionContext.getResponse();
    		response.setContentType("application/xls");
    		response.setHeader("Content-Disposition", "attachment; filename="+exportFileName+".xls");
            try {
                    contextPath = ActionContext.getRequest().getContextPath();
                    response.getWriter().write(exportView);
                    // In WebWork, none means the response is already complete and no view is
                    // rendered.
                    return "none";
            } catch (Exception e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                    addErrorMessage("Unexpected error, please try again");
            }
            return "error";
        }


	/**
	 * Returns every project when the mapping property is absent, contains -1, or contains its own
	 * property name; otherwise returns only the projects whose id string appears in the list, in
	 * getProjectObjects order. Example: values 10000 and 10200 keep just those two projects, and
	 * an empty list yields no projects.
	 */
	public List<Project> getProjects(){
		List<Project> mappedProjects = new ArrayList<>();
		List<Project> allProjects = ComponentAccessor.getProjectManager().getProjectObjects();
		List<String> mappedProjectIds = synapseConfig.getPropertyValues("synapse.config.project.mapping");
		if(mappedProjectIds==null || mappedProjectIds.contains("-1") || mappedProjectIds.contains("synapse.config.project.mapping")){
			return allProjects;
		}
		// If getProjectObjects returns null, the loop is skipped and an empty list is returned.
		if(allProjects!=null && mappedProjectIds!=null){
			for (Project project : allProjects) {
				if(mappedProjectIds.contains(String.valueOf(project.getId()))){
					mappedProjects.add(project);
				}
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

    public void setFilterComponent(SynapseFilterComponentDisplayBean filterComponent) {
        this.filterComponent = filterComponent;
    }

    public SynapseFilterService getSynapseFilterService() {
        return synapseFilterService;
    }

    public void setSynapseFilterService(SynapseFilterService synapseFilterService) {
        this.synapseFilterService = synapseFilterService;
    }

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getTcExecVsTesterView() {
		return tcExecVsTesterView;
	}

	public void setTcExecVsTesterView(String tcExecVsTesterView) {
		this.tcExecVsTesterView = tcExecVsTesterView;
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

	/**
	 * Null unless the last generate call had a plan and no cycle.
	 */
	public List<TestCycleOutputBean> getTestCycles() {
		return testCycles;
	}

	public void setTestCycles(List<TestCycleOutputBean> testCycles) {
		this.testCycles = testCycles;
	}

	/**
	 * Holds a cycle name after a successful generate call when a cycle id was sent, even though
	 * the same request parameter carries an id.
	 */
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

	public String getTcExecVsTestCycleView() {
		return tcExecVsTestCycleView;
	}

	public void setTcExecVsTestCycleView(String tcExecVsTestCycleView) {
		this.tcExecVsTestCycleView = tcExecVsTestCycleView;
	}

	public String getTesterVsDefectView() {
		return testerVsDefectView;
	}

	public void setTesterVsDefectView(String testerVsDefectView) {
		this.testerVsDefectView = testerVsDefectView;
	}

	public String getTestCycleVsDefectView() {
		return testCycleVsDefectView;
	}

	public void setTestCycleVsDefectView(String testCycleVsDefectView) {
		this.testCycleVsDefectView = testCycleVsDefectView;
	}

	public String getExecDateVsTesterExecRuns() {
		return execDateVsTesterExecRuns;
	}

	public void setExecDateVsTesterExecRuns(String execDateVsTesterExecRuns) {
		this.execDateVsTesterExecRuns = execDateVsTesterExecRuns;
	}

	public String getExecDateVsDefectRaised() {
		return execDateVsDefectRaised;
	}

	public void setExecDateVsDefectRaised(String execDateVsDefectRaised) {
		this.execDateVsDefectRaised = execDateVsDefectRaised;
	}

	/**
	 * Set only by the generate methods, from the browsing-context project rather than the request
	 * parameter.
	 */
	public String getCurrentProjectKey() {
		return currentProjectKey;
	}

	public void setCurrentProjectKey(String currentProjectKey) {
		this.currentProjectKey = currentProjectKey;
	}
}
