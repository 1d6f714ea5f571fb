/*
 * Builds requirement-based test reports as a Jira web action. doShowConfiguration prepares the
 * saved-filter component for the configuration page. doGenerateReport checks the date range and
 * finds requirement issues with a combined JQL search. One handler turns those issues into test
 * runs and per-issue statistics, and four handlers render views from the same statistics.
 * doExportReport runs the same search but uses a single handler chosen by request parameter,
 * writing its export text straight to the response. The action methods set the request-derived
 * fields, and the getters expose them to the view that renders afterwards.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.comparator.IssueKeyComparator;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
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
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.zalviria.synapse.bean.ReqBasedReportResultBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.report.requirement.AbstractReqBasedReportHandler;
import com.zalviria.synapse.report.requirement.ReqBasedReportFactory;
import com.zalviria.synapse.report.requirement.ReqBasedReportInputBean;
import com.zalviria.synapse.report.requirement.ReqBasedReportStatisticsBean;
import com.zalviria.synapse.service.TestCycleService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

public class RequirementBasedReportAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(RequirementBasedReportAction.class);

    private JqlQueryParser jqlQueryParser;

    private SearchService searchService;

    private JiraAuthenticationContext jiraAuthenticationContext;

    private ReqBasedReportFactory basedReportFactory;

    private SynapseConfig synapseConfig;

    private final I18nHelper i18nHelper;

    private final SynapseFilterService synapseFilterService;

    /**
     * Copied from the request's context path by each action method before any view is built.
     */
    private String contextPath;

    private String projectKey;

    /**
     * Set only by doGenerateReport, from the project returned by getSelectedProject, so it can
     * differ from projectKey, which comes from the request.
     */
    private String currentProjectKey;

    private Project project;

    private String jql;

    private Issue testPlan;

    /**
     * After doGenerateReport this holds the cycle's display name, not its id, when a cycle id was
     * submitted; the raw id is kept in testCycleId.
     */
    private String testCycle;

    private String fromDate;

    private String toDate;

    private SynapseFilterComponentDisplayBean filterComponent;

    /**
     * The four view fields hold the rendered strings returned by the report handlers'
     * getReportView for the generate page.
     */
    private String tcExecutionView;

    private String tcExecutionStatusView;

    private String defectView;

    private String defectStatusView;

    private TestCycleService testCycleService;

    /** For display cycle names while filtered by test plan. **/
    private List<TestCycleOutputBean> testCycles;

    private String testCycleId;

    /**
     * Every collaborator comes in through this constructor; i18nHelper and synapseFilterService
     * are final, and the others are only assigned here.
     */
    public RequirementBasedReportAction(JqlQueryParser jqlQueryParser, SearchService searchService,
        JiraAuthenticationContext jiraAuthenticationContext, ReqBasedReportFactory basedReportFactory,
        SynapseConfig synapseConfig, SynapseFilterService synapseFilterService, I18nHelper i18nHelper,
        TestCycleService testCycleService) {
        this.jqlQueryParser =  jqlQueryParser;
        this.searchService = searchService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.basedReportFactory = basedReportFactory;
        this.synapseConfig = synapseConfig;
        this.synapseFilterService = synapseFilterService;
        this.testCycleService = testCycleService;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Prepares only the filter component and returns SUCCESS; no search runs here.
     */
    public String doShowConfiguration() {
        configureFilters();
        return SUCCESS;
    }

    /**
     * Resolves the project from the projectKey parameter and falls back to getSelectedProject when
     * no project has that key. It then fills the display bean with translated labels, the report
     * category, the module and the JavaScript callback names. Finally it loads the logged-in
     * user's saved filters for that project and module.
     */
    private void configureFilters() {
        HttpServletRequest request = ExecutingHttpRequest.get();
        contextPath = request.getContextPath();
        projectKey = ActionContext.getRequest().getParameter("projectKey");
        // This local variable shadows the project field, so this method leaves the field
        // unchanged.
        Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
         if(project == null){
             project = getSelectedProject();
        }
        filterComponent = new SynapseFilterComponentDisplayBean(i18nHelper.getText("synapse.filter.component.config.label"));
        filterComponent.setDefaultLabel(i18nHelper.getText("synapse.filter.component.config.default.label"));
        filterComponent.setEditLabel(i18nHelper.getText("synapse.filter.component.config.edit.label"));
        filterComponent.setDeleteLabel(i18nHelper.getText("synapse.filter.component.config.delete.label"));
        filterComponent.setClearLabel(i18nHelper.getText("synapse.filter.component.config.clear.label"));
        filterComponent.setContextPath(contextPath);
        filterComponent.setProjectId(project.getId());
        filterComponent.setCategory("report");
        filterComponent.setModule(SynapseFilterModuleEnum.MODULE_REQ_BASED_REPORT);
        filterComponent.setAddFilterCallback("addReqBasedConfigFilter");
        filterComponent.setEditFilterCallback("editReqBasedConfigFilter");
        filterComponent.setDeleteFilterCallback("deleteReqBasedConfigFilter");
        filterComponent.setClearFilterCallback("clearReqBasedConfigFilter");
        filterComponent.setFilterCallback("filterReqBasedConfig");
        // If getFilters throws InvalidDataException, the error is only logged and the bean's
        // filter list stays unset, so the page still renders.
        try {
            ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            List<SynapseFilterOutputBean> availableFilters = synapseFilterService.getFilters(String.valueOf(user.getId()), project.getId(),
                SynapseFilterModuleEnum.MODULE_REQ_BASED_REPORT.getName());
            filterComponent.setFilters(availableFilters);
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e);
        }
    }
    /**
     * Steps run in this order: read request parameters, check dates, search requirements, sort,
     * compute test runs and statistics once, render the four views, then resolve cycle display
     * data. Any SearchException, JqlParseException or InvalidDataException returns ERROR with the
     * filter component rebuilt.
     */
    public String doGenerateReport() {
        log.debug("Generate report starts..");
        HttpServletRequest request = ExecutingHttpRequest.get();
        String reqJql = request.getParameter("reqJql");
        contextPath = request.getContextPath();
        log.debug("reqJql.." + reqJql);
        projectKey = request.getParameter("projectKey");
        project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(projectKey);
        String cycleIdString = request.getParameter("testCycle");
        String planKeyString = request.getParameter("testPlan");
        Issue testPlanIssue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(planKeyString);
        fromDate = request.getParameter("fromDate");
        log.debug("fromDate.." + fromDate);
        toDate = request.getParameter("toDate");
        log.debug("toDate.." + toDate);
        jql = request.getParameter("reqJql");
        currentProjectKey = getSelectedProject().getKey();
        try {
            // The date range is checked only when both dates are non-blank and no test plan is
            // given. With a plan selected, the dates go to the input bean unchecked.
            if(StringUtils.isNotBlank(fromDate) &&
                StringUtils.isNotBlank(toDate) && StringUtils.isBlank(planKeyString)){
                // SimpleDateFormat is lenient by default and parse reads from the start of the
                // string. Only text that does not begin with the year-month-day pattern raises
                // ParseException; out-of-range fields roll over instead.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try{
                    Date date1 = sdf.parse(fromDate);
                    Date date2 = sdf.parse(toDate);
                    // compareTo is positive only when fromDate is a later day than toDate. Equal
                    // dates pass, so a single-day range is allowed.
                    if (date1.compareTo(date2) > 0) {
                        log.debug("fromDate is after toDate");
                        // The filter component is rebuilt before throwing, and the
                        // InvalidDataException catch below rebuilds it again before ERROR is
                        // returned.
                        configureFilters();
                        throw new InvalidDataException(i18nHelper.getText("synapse.req.based.report.executeddate.error"));
                    }
                } catch (ParseException e) {
                    configureFilters();
                    log.debug("fromDate is after toDate");
                    throw new InvalidDataException(i18nHelper.getText("synapse.req.based.report.executeddate.parse.error"));
                }
            }
            SearchResults reqResults = getRequirementsForJQL(reqJql);
            List<Issue> orderedList = reqResults.getIssues();
            log.debug("order list : "+ orderedList.toString());
            // Results are sorted by issue key unless the user JQL contains ORDER BY, matched
            // case-insensitively anywhere in the text. If reqJql is null nothing is sorted, and
            // the order from the issuetype-only search is kept.
            if(reqJql != null && !reqJql.toUpperCase().contains("ORDER BY")) {
                Collections.sort(orderedList, new IssueKeyComparator());
            }
            ReqBasedReportInputBean reportInputBean = new ReqBasedReportInputBean();
            // A blank cycle or an unknown plan key becomes null in the input bean. A non-numeric
            // testCycle makes Integer.valueOf throw NumberFormatException, which none of the catch
            // blocks below handle.
            reportInputBean.setCycleId(StringUtils.isBlank(cycleIdString) ? null : Integer.valueOf(cycleIdString));
            reportInputBean.setTpId(testPlanIssue != null ? testPlanIssue.getId(): null);
            reportInputBean.setExecutionStartDate(fromDate);
            reportInputBean.setExecutionEndDate(toDate);
            // Only this handler computes test runs and statistics. The three handlers fetched
            // below reuse the same statBeanMap and result bean and only render their own views
            // from them.
            AbstractReqBasedReportHandler reportHandler = basedReportFactory.getReportHandler("TestCaseExecutionReport");
            Map<Long, List<TestRunOutputBean>> testRunOutputBeansMap = reportHandler.getTestRunsForReport(orderedList, reportInputBean);
            Map<Long, ReqBasedReportStatisticsBean> statBeanMap = reportHandler.getStatisticsBean(testRunOutputBeansMap);
            ReqBasedReportResultBean basedReportResultBean = new ReqBasedReportResultBean();
            basedReportResultBean.setJql(reqJql);
            basedReportResultBean.setFromDate(fromDate);
            basedReportResultBean.setToDate(toDate);
            // The plan key and cycle id reach the result bean only when they were supplied, so the
            // views can tell an absent filter from an empty one.
            if(testPlanIssue != null)
                basedReportResultBean.setPlanKey(testPlanIssue.getKey());
            if(StringUtils.isNotBlank(cycleIdString))
                basedReportResultBean.setCycleId(Long.valueOf(cycleIdString));
            String reportView = reportHandler.getReportView(statBeanMap, basedReportResultBean);
            setTcExecutionView(reportView);
            reportHandler = basedReportFactory.getReportHandler("TestCaseStatusReport");
            setTcExecutionStatusView(reportHandler.getReportView(statBeanMap, basedReportResultBean));
            reportHandler = basedReportFactory.getReportHandler("DefectReport");
            setDefectView(reportHandler.getReportView(statBeanMap, basedReportResultBean));
            reportHandler = basedReportFactory.getReportHandler("DefectStatusReport");
            setDefectStatusView(reportHandler.getReportView(statBeanMap, basedReportResultBean));
            // With a plan but no cycle, the plan's active cycles are listed so the page can offer
            // them. Otherwise a supplied cycle id is replaced by that cycle's name for display.
            if(StringUtils.isBlank(cycleIdString) && testPlanIssue != null) {
                testCycles = testCycleService.getActiveCycles(testPlanIssue.getId());
            } else {
                testCycle = request.getParameter("testCycle");
                if(StringUtils.isNotBlank(testCycle)) {
                    testCycle = testCycleService.getCycle(Integer.valueOf(testCycle)).getName();
                }
            }
            // Echoes the used inputs back into the fields so the result page can show and resubmit
            // them.
            jql = reqJql;
            testPlan = testPlanIssue;
            testCycleId = cycleIdString;
        } catch (SearchException e) {
            log.debug(e.getMessage(), e);
            configureFilters();
            addErrorMessage(e.getMessage());
            return ERROR;
        } catch (JqlParseException e) {
            log.debug(e.getMessage(), e);
            configureFilters();
            addErrorMessage(e.getMessage());
            return ERROR;
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            configureFilters();
            addErrorMessage(e.getMessage());
            return ERROR;
        }
        return SUCCESS;
    }

    /**
     * Returns the cycle id exactly as submitted, which keeps it apart from testCycle once that
     * field holds a name.
     */
    public String getTestCycleId() {
        return testCycleId;
    }

    public void setTestCycleId(String testCycleId) {
        this.testCycleId = testCycleId;
    }

    /**
     * Restricts the search to requirement issue types. It reads the configured requirement type
     * names and resolves each to an issue type id, skipping names Jira does not know. For example,
     * names resolving to ids 10001 and 10002 give "issuetype in (10001,10002)". The user's JQL, if
     * any, is then combined with that clause.
     */
    private SearchResults getRequirementsForJQL(String reqJql) throws SearchException, JqlParseException {
        List<String> requirementIds = synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey());
        String issueType = "(";
        if (requirementIds != null && requirementIds.size() > 0) {
            // i counts only the ids actually appended, so a skipped name never causes a leading or
            // doubled comma.
            int i = 0;
            for (String id : requirementIds) {
                IssueConstant reqIssueConstant = ComponentAccessor
                    .getConstantsManager()
                    .getIssueConstantByName(
                        ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), id);
                if (reqIssueConstant == null) {
                    continue;
                }
                if (i == 0) {
                    issueType += reqIssueConstant.getId();
                } else {
                    issueType += ("," + reqIssueConstant.getId());
                }
                i++;
            }
        }
        issueType += ")";
        // The user JQL is parsed on its own and ANDed as a single clause, and its ORDER BY clause
        // is kept as the order of the combined query.
        String queryString = "issuetype in " + issueType;
        Query reqJqlQuery = jqlQueryParser.parseQuery(queryString);
        if(StringUtils.isNotBlank(reqJql)) {
            Query userQuery = jqlQueryParser.parseQuery(reqJql);
            // A user query with only an ORDER BY has no where clause. In that case the issuetype
            // clause alone is used, with the user's ordering.
            Clause whereClause = userQuery.getWhereClause() == null ? reqJqlQuery.getWhereClause()
                : new AndClause(reqJqlQuery.getWhereClause(), userQuery.getWhereClause());
            reqJqlQuery = new QueryImpl(whereClause, userQuery.getOrderByClause(), null);
        }
        log.debug("reqJqlQuery..after order by" + reqJqlQuery.toString());
        log.debug("jiraAuthenticationContext.getLoggedInUser()" + jiraAuthenticationContext.getLoggedInUser());
        // The search runs as the logged-in user, with an unlimited pager, so every matching
        // requirement is returned in one result set.
        return searchService.search(jiraAuthenticationContext.getLoggedInUser(), reqJqlQuery,
            PagerFilter.getUnlimitedFilter());
    }

    /**
     * Exports a single report chosen by the reportType parameter. Unlike doGenerateReport, it
     * skips the date check, never rebuilds the filter component, and leaves plan key and cycle id
     * off the result bean.
     */
    public String doExportReport() {
        HttpServletRequest request = ExecutingHttpRequest.get();
        contextPath = request.getContextPath();
        String reqJql = request.getParameter("reqJql");
        projectKey = request.getParameter("projectKey");
        project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(projectKey);
        fromDate = request.getParameter("fromDate");
        log.debug("fromDate.." + fromDate);
        toDate = request.getParameter("toDate");
        log.debug("toDate.." + toDate);
        jql = request.getParameter("reqJql");
        log.debug("reqJql.." + reqJql);
        String cycleIdString = request.getParameter("testCycle");
        String planKeyString = request.getParameter("testPlan");
        String reportType = request.getParameter("reportType");
        Issue testPlanIssue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(planKeyString);
        // Search failures return ERROR. Handler lookup failures are printed but not returned, so
        // reportHandler keeps its null value.
        SearchResults reqResults = null;
        try {
            reqResults = getRequirementsForJQL(reqJql);
        } catch (SearchException e2) {
            log.debug(e2.getMessage(), e2);
            addErrorMessage(e2.getMessage());
            return ERROR;
        } catch (JqlParseException e2) {
            log.debug(e2.getMessage(), e2);
            addErrorMessage(e2.getMessage());
            return ERROR;
        }
        // The input bean is built the same way as in doGenerateReport, so the export covers the
        // same test runs as the on-screen report for the same parameters.
        ReqBasedReportInputBean reportInputBean = new ReqBasedReportInputBean();
        reportInputBean.setCycleId(StringUtils.isBlank(cycleIdString) ? null : Integer.valueOf(cycleIdString));
        reportInputBean.setTpId(testPlanIssue != null ? testPlanIssue.getId(): null);
        reportInputBean.setExecutionStartDate(fromDate);
        reportInputBean.setExecutionEndDate(toDate);

        AbstractReqBasedReportHandler reportHandler = null;
        try {
            reportHandler = basedReportFactory.getReportHandler(reportType);
        } catch (InvalidDataException e1) {
            e1.printStackTrace();
        }

        ReqBasedReportResultBean basedReportResultBean = new ReqBasedReportResultBean();
        basedReportResultBean.setJql(reqJql);
        basedReportResultBean.setFromDate(fromDate);
        basedReportResultBean.setToDate(toDate);

        List<Issue> orderedList = reqResults.getIssues();
        // Unlike doGenerateReport, this also skips sorting when reqJql is empty, because
        // isNotBlank is used rather than a null check.
        if(StringUtils.isNotBlank(reqJql) && !reqJql.toUpperCase().contains("ORDER BY")) {
            Collections.sort(orderedList, new IssueKeyComparator());
        }
        // The chosen handler does the whole pipeline here: test runs, statistics and the export
        // text.
        Map<Long, List<TestRunOutputBean>> testRunOutputBeansMap = reportHandler.getTestRunsForReport(orderedList, reportInputBean);

        Map<Long, ReqBasedReportStatisticsBean> statBeanMap = reportHandler.getStatisticsBean(testRunOutputBeansMap);

        String exportView = reportHandler.getExportView(statBeanMap, basedReportResultBean);

        // The export text is written as the response body with an xls content type. The attachment
        // file name comes from the handler's getExportFileName plus ".xls".
        HttpServletResponse response = ServletActionContext.getResponse();
        response.setContentType("application/xls");
        response.setHeader("Content-Disposition", "attachment; filename=" + reportHandler.getExportFileName()+".xls");
        try{
                contextPath = ActionContext.getRequest().getContextPath();
                response.getWriter().write(exportView);
                // NONE tells WebWork that the response is already written, so no view is rendered
                // after the download.
                return NONE;
         } catch (Exception e) {
               log.debug(e.getMessage(), e);
               log.error(e.getMessage());
               addErrorMessage("Unexpected error, please try again");
               return ERROR;
         }
    }

    public String getTcExecutionView() {
        return tcExecutionView;
    }

    public void setTcExecutionView(String tcExecutionView) {
        this.tcExecutionView = tcExecutionView;
    }

    public String getTcExecutionStatusView() {
        return tcExecutionStatusView;
    }

    public void setTcExecutionStatusView(String tcExecutionStatusView) {
        this.tcExecutionStatusView = tcExecutionStatusView;
    }

    public String getDefectView() {
        return defectView;
    }

    public void setDefectView(String defectView) {
        this.defectView = defectView;
    }

    public String getDefectStatusView() {
        return defectStatusView;
    }

    public void setDefectStatusView(String defectStatusView) {
        this.defectStatusView = defectStatusView;
    }

    public Issue getTestPlan() {
        return testPlan;
    }

    public void setTestPlan(Issue testPlan) {
        this.testPlan = testPlan;
    }

    public String getTestCycle() {
        return testCycle;
    }

    public void setTestCycle(String testCycle) {
        this.testCycle = testCycle;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getJql() {
        return jql;
    }

    public void setJql(String jql) {
        this.jql = jql;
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

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public List<TestCycleOutputBean> getTestCycles() {
        return testCycles;
    }

    public void setTestCycles(List<TestCycleOutputBean> testCycles) {
        this.testCycles = testCycles;
    }

    public SynapseFilterComponentDisplayBean getFilterComponent() {
        return filterComponent;
    }

    public void setFilterComponent(SynapseFilterComponentDisplayBean filterComponent) {
        this.filterComponent = filterComponent;
    }

    /**
     * Lists the projects the plugin is mapped to. If the mapping property is missing, contains
     * "-1", or contains its own key as a value, every project is returned. Otherwise only projects
     * whose numeric id appears as a string in the mapping are kept. For example, a mapping of
     * ["10000"] returns just the project with id 10000.
     */
    public List<Project> getProjects() {
        List<Project> mappedProjects = new ArrayList<>();
        List<Project> allProjects = ComponentAccessor.getProjectManager().getProjectObjects();
        List<String> mappedProjectIds = synapseConfig.getPropertyValues("synapse.config.project.mapping");
        if (mappedProjectIds == null || mappedProjectIds.contains("-1") || mappedProjectIds.contains("synapse.config.project.mapping")) {
            return allProjects;
        } else {
            if (allProjects != null && mappedProjectIds != null) {
                for (Project project : allProjects) {
                    // Ids are compared as strings, so a mapped value must match String.valueOf of
                    // the project id exactly, with no padding or spaces.
                    if (mappedProjectIds.contains(String.valueOf(project.getId()))) {
                        mappedProjects.add(project);
                    }
                }
            }
        }
        return mappedProjects;
    }

    public String getCurrentProjectKey() {
        return currentProjectKey;
    }

    public void setCurrentProjectKey(String currentProjectKey) {
        this.currentProjectKey = currentProjectKey;
    }


}
