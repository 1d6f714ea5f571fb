/*
 * Backs the requirement coverage report pages. doShowConfiguration prepares the configuration
 * form. doGenerateReport checks the chosen completion strategy, test cycle and JQL, gathers
 * per-requirement coverage results from RequirementStatisticsService and passes them to
 * populateCoverageReportDetails. That method turns the results into chart data, a JSON tooltip
 * array and table rows on RequirementCoverageReportBean. Both actions set contextPath from the
 * request before calling configureFilterComponent, which also reads the projectKey field. Every
 * path that returns ERROR or INPUT reloads allStrategies so the strategy list is available again.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.ChartJSDataSet;
import com.zalviria.synapse.bean.ChartJSRowItem;
import com.zalviria.synapse.bean.ReqCompletionCalculationStrategyType;
import com.zalviria.synapse.bean.RequirementCompletionStrategyResult;
import com.zalviria.synapse.bean.RequirementCoverageConfigParams;
import com.zalviria.synapse.bean.RequirementCoverageReportBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.service.RequirementStatisticsService;
import com.zalviria.synapse.service.Strategy;
import com.zalviria.synapse.service.TestPlanService;
import com.zalviria.synapse.util.PluginUtil;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;

public class RequirementCoverageReportAction extends JiraWebActionSupport {
  private static final long serialVersionUID = 1L;
  private static final Logger log = Logger.getLogger(RequirementCoverageReportAction.class);

  private String contextPath;
  private String projectKey;

  private final ProjectManager projectManager;
  private final RequirementStatisticsService requirementStatisticsService;
  /**
   * Result model read by the report view; doGenerateReport replaces it with a fresh bean at the
   * start of each call.
   */
  private RequirementCoverageReportBean reqCoverageBean;
  /**
   * Strategy choices for the form: filled by doShowConfiguration and by each ERROR or INPUT path
   * of doGenerateReport, but not by its SUCCESS paths.
   */
  private List<ReqCompletionCalculationStrategyType> allStrategies;
  private ReqCompletionCalculationStrategyType calculationStrategy;
  /**
   * Requirement filter query. doGenerateReport works from this field, not from the raw request
   * parameter, and sets it to null when the jql parameter is blank.
   */
  private String jql;
  private final JqlQueryParser jqlQueryParser;
  private final SearchService searchService;
  private final JiraAuthenticationContext jiraAuthenticationContext;
  private final SynapseConfig synapseConfig;

  private final I18nHelper i18nHelper;
  private final TestPlanService testPlanService;
  private String testPlan;
  /**
   * Selected test cycle id; the value "-1" is treated like a blank one and rejected for the
   * specific-test-cycle strategy.
   */
  private String testCycle;
  private String strategyCode;
  private final SynapseFilterService synapseFilterService;
  private SynapseFilterComponentDisplayBean filterComponent;

  public RequirementCoverageReportAction(ProjectManager projectManager,
      RequirementStatisticsService requirementStatisticsService,
      JqlQueryParser jqlQueryParser,
      SearchService searchService,
      JiraAuthenticationContext jiraAuthenticationContext,
      SynapseConfig synapseConfig,
      I18nHelper i18nHelper,
      TestPlanService testPlanService,
      SynapseFilterService synapseFilterService) {
    this.projectManager = projectManager;
    this.requirementStatisticsService = requirementStatisticsService;
    this.jqlQueryParser = jqlQueryParser;
    this.searchService = searchService;
    this.jiraAuthenticationContext = jiraAuthenticationContext;
    this.synapseConfig = synapseConfig;
    this.i18nHelper = i18nHelper;
    this.testPlanService = testPlanService;
    this.synapseFilterService = synapseFilterService;

  }

  /**
   * The context path is read from the current HTTP request first because configureFilterComponent
   * copies it into the filter bean.
   */
  public String doShowConfiguration() {
    HttpServletRequest request = ExecutingHttpRequest.get();
    contextPath = request.getContextPath();
    configureFilterComponent();
    allStrategies = ReqCompletionCalculationStrategyType.getAllStrategies();
    return SUCCESS;
  }

  /**
   * Builds the saved-filter widget for the project named by the projectKey field. It sets
   * localized labels, the "report" category, the coverage-report module and the callback names,
   * then the filters the logged-in user saved for this project and module. The user is passed as
   * the string form of its numeric id. If the filter service throws InvalidDataException, the
   * error is logged and the component is kept without filters.
   */
  private void configureFilterComponent() {
    Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
    filterComponent = new SynapseFilterComponentDisplayBean(i18nHelper.getText("synapse.filter.component.config.label"));
    filterComponent.setDefaultLabel(i18nHelper.getText("synapse.filter.component.config.default.label"));
    filterComponent.setEditLabel(i18nHelper.getText("synapse.filter.component.config.edit.label"));
    filterComponent.setDeleteLabel(i18nHelper.getText("synapse.filter.component.config.delete.label"));
    filterComponent.setClearLabel(i18nHelper.getText("synapse.filter.component.config.clear.label"));
    filterComponent.setContextPath(contextPath);
    filterComponent.setProjectId(project.getId());
    filterComponent.setCategory("report");
    filterComponent.setModule(SynapseFilterModuleEnum.REQ_COVERAGE_REPORT);
    filterComponent.setAddFilterCallback("addReqCoverageConfigFilter");
    filterComponent.setEditFilterCallback("editReqCoverageConfigFilter");
    filterComponent.setDeleteFilterCallback("deleteReqCoverageConfigFilter");
    filterComponent.setClearFilterCallback("clearReqCoverageConfigFilter");
    filterComponent.setFilterCallback("filterReqCoverageConfig");
    try{
      ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
      List<SynapseFilterOutputBean> availableFilters = this.synapseFilterService.getFilters(String.valueOf(user.getId()), project.getId(), SynapseFilterModuleEnum.REQ_COVERAGE_REPORT.getName());
      filterComponent.setFilters(availableFilters);
    } catch (InvalidDataException e) {
      log.debug(e.getMessage(), e);
      log.error(e);
    }
  }

  /**
   * Not cached: each call asks TestPlanService for the test plan issues of the projectKey field.
   */
  public List<Issue> getTestPlans() {
    return testPlanService.getTestPlans(projectKey);
  }

  /**
   * Checks run in order: the strategy code, then the test cycle for SPECIFIC_TEST_CYCLE, then the
   * JQL for LATEST_TEST_RUN, and only then is the strategy object built. The first failing check
   * adds a localized error and returns ERROR. With JQL, the requirements come from a search;
   * without it, the service computes coverage for the whole project. Any other exception ends in
   * ERROR with its message as the error text.
   */
  public String doGenerateReport() {

    reqCoverageBean = new RequirementCoverageReportBean();

    try{
      contextPath = ActionContext.getRequest().getContextPath();
      configureFilterComponent();
      // This local projectKey hides the field: the report's project comes from the request
      // parameter, while configureFilterComponent above used the field.
      String projectKey = ActionContext.getRequest().getParameter("projectKey");
      String strategyTypeCode = ActionContext.getRequest().getParameter("strategyCode");

      ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
      Project project = projectManager.getProjectByCurrentKey(projectKey);
      // Only whether the jql parameter is blank matters here. A blank value clears the jql field
      // so later checks see null, but a non-blank value is not copied into the field.
      String searchText = ActionContext.getRequest().getParameter("jql");
      if (StringUtils.isBlank(searchText)) {
        jql = null;
      }

      RequirementCoverageConfigParams configParams = new RequirementCoverageConfigParams();
      Strategy reqCompletionStrategy = null;

      // A strategy code of "-1" counts the same as no strategy chosen.
      if (StringUtils.isBlank(strategyTypeCode) || (strategyTypeCode != null && strategyTypeCode.equals("-1"))) {
        this.addErrorMessage(i18nHelper.getText("synapse.requirement.report.coverage.error.select.strategy"));
        allStrategies = ReqCompletionCalculationStrategyType.getAllStrategies();
        return ERROR;
      } else {

        if (ReqCompletionCalculationStrategyType.SPECIFIC_TEST_CYCLE.getCode().equals(strategyTypeCode)) {
          if (!StringUtils.isNotBlank(testCycle) || "-1".equals(testCycle)) {
            this.addErrorMessage(i18nHelper.getText("synapse.requirement.report.coverage.error.select.tc"));
            allStrategies = ReqCompletionCalculationStrategyType.getAllStrategies();
            return ERROR;
          }
          // Only the specific-test-cycle strategy passes a test cycle id; for other strategies no
          // test cycle id is set on configParams.
          configParams.setTestCycleId(testCycle);
        }

        // LATEST_TEST_RUN requires a JQL filter, so it can never reach the whole-project branch
        // below.
        if (ReqCompletionCalculationStrategyType.LATEST_TEST_RUN.getCode().equals(strategyTypeCode) && StringUtils.isBlank(jql)) {
          this.addErrorMessage(i18nHelper.getText("synapse.requirement.report.coverage.error.select.jql"));
          allStrategies = ReqCompletionCalculationStrategyType.getAllStrategies();
          return ERROR;
        }

        reqCompletionStrategy = requirementStatisticsService.getRequirementCompletionStrategy(user, project, strategyTypeCode, configParams);
        if (reqCompletionStrategy == null) {
          this.addErrorMessage(i18nHelper.getText("synapse.requirement.report.coverage.error.select.strategy"));
          allStrategies = ReqCompletionCalculationStrategyType.getAllStrategies();
          // Returns INPUT rather than ERROR when the service gives no strategy for a code that
          // passed the checks above.
          return INPUT;
        }

        // Set before the project check, so it is available to the view even when no project
        // matches.
        calculationStrategy = ReqCompletionCalculationStrategyType.getStrategyType(strategyTypeCode);
        if (project != null) {
          Collection<RequirementCompletionStrategyResult> results;
          List<RequirementCompletionStrategyResult> requirementCoverageResults = new ArrayList<RequirementCompletionStrategyResult>();
          List<Issue> allJiraRequirements = null;
          if (StringUtils.isNotBlank(jql)) {
            Query reqJqlQuery = null;
            try {
              reqJqlQuery = jqlQueryParser.parseQuery(jql);
            } catch (JqlParseException e) {
              this.addErrorMessage(i18nHelper.getText("linkjiraissue.search.invalid.jql"));
              allStrategies = ReqCompletionCalculationStrategyType.getAllStrategies();
              return ERROR;
            }

            // The user's query is kept and ANDed with an issue-type clause, so only issues of the
            // localized Requirement types match. For example, a query such as status = Open
            // becomes status = Open AND issuetype in (those names).
            JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder(reqJqlQuery);
            String[] reqTypes = PluginUtil.getLocalizedIssueTypeNamesAsArray(synapseConfig, "Requirement");
            // If no Requirement type names are configured, no search runs, allJiraRequirements
            // stays null and the report comes back empty.
            if (reqTypes != null && reqTypes.length > 0) {
              jqlClauseBuilder.and().issueType(reqTypes);
              Query query = jqlClauseBuilder.buildQuery();
              // Runs as the logged-in user with an unlimited pager, so every matching requirement
              // is loaded at once.
              SearchResults reqResults = this.searchService.search(this.jiraAuthenticationContext.getLoggedInUser(), query, PagerFilter.getUnlimitedFilter());
              if (reqResults != null && reqResults.getIssues() != null && reqResults.getIssues().size() > 0) {
                allJiraRequirements = reqResults.getIssues();
              }
            }

            // Empty result: the bean gets an empty coverage list, empty chart data and an empty
            // string for the name JSON, so the view receives non-null values.
            if (allJiraRequirements == null || allJiraRequirements.size() <= 0) {
              reqCoverageBean.setCoverageResults(requirementCoverageResults);
              List<List<ChartJSDataSet>> allReqDataSet = new ArrayList<List<ChartJSDataSet>>();
              reqCoverageBean.setChartData(allReqDataSet);
              reqCoverageBean.setReqNameJsonArray("");

              return SUCCESS;

            } else {
              // Coverage is computed one requirement at a time, reusing the same strategy object
              // and configParams for each.
              Collection<RequirementCompletionStrategyResult> results2 = new ArrayList<RequirementCompletionStrategyResult>();
              for (Issue requirement : allJiraRequirements) {
                RequirementCompletionStrategyResult result = requirementStatisticsService
                    .getRequirementCoverage(user, project, requirement, strategyTypeCode, reqCompletionStrategy, configParams);
                results2.add(result);
              }
              populateCoverageReportDetails(reqCoverageBean, results2, contextPath);
              return SUCCESS;
            }
          } else {
            // jql empty
            results = requirementStatisticsService.getRequirementsCoverage(user, project, strategyTypeCode, reqCompletionStrategy, configParams);
            // The service chooses which requirements of the project to include. A null or empty
            // collection gets the same empty bean values as the JQL branch.
            if (results == null || results.size() <= 0) {
              reqCoverageBean.setCoverageResults(requirementCoverageResults);
              List<List<ChartJSDataSet>> allReqDataSet = new ArrayList<List<ChartJSDataSet>>();
              reqCoverageBean.setChartData(allReqDataSet);
              reqCoverageBean.setReqNameJsonArray("");
              return SUCCESS;
            }
            populateCoverageReportDetails(reqCoverageBean, results, contextPath);
            return SUCCESS;
          }
        } else {
          // No project for the requested key: returns SUCCESS with the new bean left unfilled.
          return SUCCESS;
        }
      }
    } catch (Exception e) {
      log.debug(e.getMessage(), e);
      log.error(e.getMessage());
      // The message falls back to the exception class name, so a message-less exception still
      // produces readable error text.
      this.addErrorMessage(StringUtils.defaultString(e.getMessage(), e.getClass().getName()));
      allStrategies = ReqCompletionCalculationStrategyType.getAllStrategies();
    }
    return ERROR;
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

  public RequirementCoverageReportBean getReqCoverageBean() {
    return reqCoverageBean;
  }

  public void setReqCoverageBean(RequirementCoverageReportBean reqCoverageBean) {
    this.reqCoverageBean = reqCoverageBean;
  }

  public ReqCompletionCalculationStrategyType getCalculationStrategy() {
    return calculationStrategy;
  }

  public void setCalculationStrategy(ReqCompletionCalculationStrategyType calculationStrategy) {
    this.calculationStrategy = calculationStrategy;
  }

  public String getJql() {
    return jql;
  }

  public void setJql(String jql) {
    this.jql = jql;
  }

  public List<ReqCompletionCalculationStrategyType> getAllStrategies() {
    return allStrategies;
  }

  public void setAllStrategies(List<ReqCompletionCalculationStrategyType> allStrategies) {
    this.allStrategies = allStrategies;
  }

  public String getTestCycle() {
    return testCycle;
  }

  public void setTestCycle(String testCycle) {
    this.testCycle = testCycle;
  }

  public String getStrategyCode() {
    return strategyCode;
  }

  public void setStrategyCode(String strategyCode) {
    this.strategyCode = strategyCode;
  }

  public String getTestPlan() {
    return testPlan;
  }

  public void setTestPlan(String testPlan) {
    this.testPlan = testPlan;
  }

  /**
   * Each result becomes three outputs: a chart point grouped by requirement issue type, a JSON
   * object mapping a tooltip key to the row's text, and a table row. The chart point is built from
   * the test case count, the coverage percent and a radius. The test plan and test cycle stored on
   * the bean come from the first result that carries them.
   */
  private void populateCoverageReportDetails(RequirementCoverageReportBean reqCoverageBean, Collection<RequirementCompletionStrategyResult> results,
      String contextPath) {

    Issue testPlan = null;
    TestCycleOutputBean testCycleBean = null;
    // A blank context path becomes "" so the icon URL concatenations below never begin with
    // "null".
    if (StringUtils.isBlank(contextPath)) {
      contextPath = "";
    }

    Map<String, Set<ChartJSDataSet>> dataMap = new HashMap<String, Set<ChartJSDataSet>>();
    Set<ChartJSDataSet> dataSet = new LinkedHashSet<ChartJSDataSet>();
    Map<String, Integer> radiusTracker = new HashMap<String, Integer>();
    JSONArray jsonArray = new JSONArray();
    List<ChartJSRowItem> allData = new ArrayList<ChartJSRowItem>();
    for (RequirementCompletionStrategyResult result : results) {
      JSONObject json = new JSONObject();
      Issue requirement = result.getRequirement();
      // Drops the trailing .0 for whole values: 0.0 gives "0", 75.0 gives "75", and 33.5 stays
      // "33.5".
      String percent = "0";
      if (result.getExecCoveragePercent() == 0.0) {
        percent = "0";
      } else {
        double prcnt = Double.valueOf(result.getExecCoveragePercent());
        double fractionPart = prcnt - Math.floor(prcnt);
        if (fractionPart > 0) {
          percent = String.valueOf(result.getExecCoveragePercent());
        } else {
          percent = String.valueOf((long) prcnt);
        }
      }

      // Points on the same (count, percent) spot grow so overlaps stay visible. The first
      // requirement at "(3, 75)" gets radius 5, the next 7, then 9; earlier points keep their
      // radius.
      String key = "(" + result.getTestCaseCount() + ", " + percent + ")";
      Integer radius = 5;
      if (radiusTracker.get(key) != null) {
        radius = radiusTracker.get(key);
        radius = radius + 2;
        radiusTracker.put(key, radius);
      } else {
        radiusTracker.put(key, 5);
      }
      // The second value uses the unformatted double, for example "75.0", unlike the formatted
      // percent used in the radius key.
      ChartJSDataSet jsData = new ChartJSDataSet(String.valueOf(result.getTestCaseCount()), String.valueOf(result.getExecCoveragePercent()),
          String.valueOf(radius));
      jsData.setIssueTypeName(result.getRequirement().getIssueType().getName());

      // Points are grouped by issue type id, with one insertion-ordered set per type.
      if (dataMap.containsKey(requirement.getIssueTypeId())) {
        dataSet = dataMap.get(requirement.getIssueTypeId());
      } else {
        dataSet = new LinkedHashSet<ChartJSDataSet>();
        dataMap.put(requirement.getIssueTypeId(), dataSet);
      }

      // Removing and re-adding an element equal by ChartJSDataSet.equals replaces the stored
      // instance with this one and moves it to the end of the set's order.
      if (dataSet.contains(jsData)) {
        dataSet.remove(jsData);
        dataSet.add(jsData);
      } else {
        dataSet.add(jsData);
      }

      // Keeps the first non-null test plan and test cycle; later results do not override them.
      if (testPlan == null) {
        testPlan = result.getTestPlan();
      }
      if (testCycleBean == null) {
        testCycleBean = result.getTestCycleBean();
      }

      // Same formatting as percent above; this value is used in the tooltip key, the point and the
      // row.
      String ttPercent = "0";
      if (result.getExecCoveragePercent() == 0.0) {
        ttPercent = "0";
      } else {
        double prcnt = Double.valueOf(result.getExecCoveragePercent());
        double fractionPart = prcnt - Math.floor(prcnt);
        if (fractionPart > 0) {
          ttPercent = String.valueOf(result.getExecCoveragePercent());
        } else {
          ttPercent = String.valueOf((long) prcnt);
        }
      }
      // jsData is already in the set, so these setters fill in the same instance the chart data
      // will hold.
      jsData.setKey(requirement.getKey());
      jsData.setSummary(TextUtils.htmlEncode(requirement.getSummary()));
      if (requirement.getStatus() != null) {
        jsData.setStatus(requirement.getStatus().getName());
        jsData.setStatusLozenge(requirement.getStatus().getStatusCategory().getColorName());
      }
      jsData.setIssueType(requirement.getIssueTypeId());
      jsData.setIssueTypeIconUrl(contextPath + requirement.getIssueType().getIconUrl());
      if (requirement.getPriority() != null) {
        jsData.setPriority(requirement.getPriority().getName());
        jsData.setPriorityUrl(contextPath + requirement.getPriority().getIconUrl());
      }
      jsData.setPercent(ttPercent);

      // Tooltip key without parentheses, for example "3, 75".
      String toolTipKey = String.valueOf(result.getTestCaseCount()) + ", " + ttPercent;
      try {
        ChartJSRowItem rowItem = new ChartJSRowItem();
        rowItem.setxValue(String.valueOf(result.getTestCaseCount()));
        rowItem.setyValue(ttPercent);
        rowItem.setKey(requirement.getKey());
        rowItem.setSummary(TextUtils.htmlEncode(requirement.getSummary()));
        if (requirement.getStatus() != null) {
          rowItem.setStatus(requirement.getStatus().getName());
          rowItem.setStatusLozenge(requirement.getStatus().getStatusCategory().getColorName());
        }
        rowItem.setIssueType(requirement.getIssueTypeId());
        rowItem.setIssueTypeName(requirement.getIssueType().getName());
        rowItem.setIssueTypeIconUrl(contextPath + requirement.getIssueType().getIconUrl());
        if (requirement.getPriority() != null) {
          rowItem.setPriority(requirement.getPriority().getName());
          rowItem.setPriorityUrl(contextPath + requirement.getPriority().getIconUrl());
        }
        rowItem.setContextPath(contextPath);
        rowItem.setPercent(ttPercent);
        // If put throws JSONException, the row is not added to allData, but the json object is
        // still appended below, so jsonArray keeps one entry per result.
        json.put(toolTipKey, rowItem.toString());
        allData.add(rowItem);
      } catch (JSONException e) {
        log.error(e.getMessage());
        log.debug(e.getMessage(), e);
      }
      jsonArray.put(json);
    }

    List<List<ChartJSDataSet>> allReqDataSet = new ArrayList<List<ChartJSDataSet>>();
    // One list per issue type; the group order follows HashMap iteration, not the order of the
    // results.
    for (Set<ChartJSDataSet> data : dataMap.values()) {
      allReqDataSet.add(new ArrayList<ChartJSDataSet>(data));
    }
    reqCoverageBean.setChartData(allReqDataSet);

    reqCoverageBean.setTestPlan(testPlan);
    reqCoverageBean.setTestCycleBean(testCycleBean);
    reqCoverageBean.setReqNameJsonArray(jsonArray.toString());
    reqCoverageBean.setAllData(allData);

  }

  /**
   * @return the filterComponent
   */
  public SynapseFilterComponentDisplayBean getFilterComponent() {
    return filterComponent;
  }
}
