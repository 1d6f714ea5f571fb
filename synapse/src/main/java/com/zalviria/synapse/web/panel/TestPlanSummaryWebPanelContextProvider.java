/*
 * Builds the Velocity context for a project page that summarises the project's unresolved test
 * plans. getContextMap resolves the project from the projectKey request parameter, runs a JQL
 * search for unresolved issues of the localized Test Plan types, and turns the hits into summary
 * beans through PlanSummaryViewHelper with a date-only formatter for the logged-in user. It then
 * adds a result limit from configuration, a filter component bound to the
 * TEST_PLAN_SUMMARY_UNRESOLVED module with the user's saved filters, and the project's versions
 * and components. The provider also puts itself in the map so the template can call getDefectKeys.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.TestPlanSummaryDisplayBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TestPlanSummaryWebPanelContextProvider extends AbstractJiraContextProvider {

    private final SynapseConfig synapseConfig;
    private final SearchService searchService;
    private final TestRunService testRunService;
    private final TestCycleService testCycleService;
    private final I18nHelper i18n;
    private ProjectManager projectManager;
    private final ConfigService configService;
    private final DateTimeFormatter dateTimeFormatter;
    private final SynapseFilterService synapseFilterService;

    private static final Logger log = Logger.getLogger(TestPlanSummaryWebPanelContextProvider.class);

    public TestPlanSummaryWebPanelContextProvider(SynapseConfig synapseConfig, SearchService searchService, TestRunService testRunService,
    		TestCycleService testCycleService, I18nHelper i18n, ProjectManager projectManager, ConfigService configService,
    		DateTimeFormatter dateTimeFormatter, SynapseFilterService synapseFilterService) {
        this.synapseConfig   = synapseConfig;
        this.searchService   = searchService;
        this.testRunService  = testRunService;
        this.testCycleService = testCycleService;
        this.i18n            = i18n;
        this.projectManager = projectManager;
        this.configService = configService;
    	// The formatter is narrowed to date-only style once here; getTestPlanSummaryList binds it
    	// to the logged-in user on each call.
    	this.dateTimeFormatter = dateTimeFormatter.withStyle(DateTimeStyle.DATE);
    	this.synapseFilterService = synapseFilterService;
    }

    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());

        HttpServletRequest request = jiraHelper.getRequest();
        contextMap.put("request", request);

        String projectKey = request.getParameter("projectKey");
        // The projectKey parameter must name an existing project, since its fields feed the
        // summary, the filter component and the versions lookup below.
        Project project = projectManager.getProjectByCurrentKey(projectKey);

        contextMap.put("testPlanSummaryList", getTestPlanSummaryList(project));

        contextMap.put("projectId", project.getId());
        contextMap.put("testPlanType", PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Test Plan"));
        contextMap.put("i18n", i18n);
        contextMap.put("this", this);
        contextMap.put("contextPath", request.getContextPath());
        ConfigMapOutputBean configMapBean = configService.getConfigMapping("synapse.config.maximum.issue.results");

        //default value
        int maximumResults = 100;

        // The limit stays 100 unless a value is stored under synapse.config.maximum.issue.results;
        // that text is parsed with Integer.valueOf, so it must be numeric. It is only handed to
        // the template, while the summary search uses an unlimited pager.
        if(configMapBean != null && configMapBean.getValue() != null) {
            maximumResults = Integer.valueOf(configMapBean.getValue());
        }
        contextMap.put("maximumResults", maximumResults);

        // The filter component ties the filter UI to this project and module; the callback names
        // set below are stored as plain strings for the template.
        SynapseFilterComponentDisplayBean filterComponent =
                new SynapseFilterComponentDisplayBean(i18n.getText("synapse.filter.component.filter.label"));
        filterComponent.setContextPath(jiraHelper.getRequest().getContextPath());
        filterComponent.setProjectId(project.getId());
        filterComponent.setCategory("filter");
        filterComponent.setModule(SynapseFilterModuleEnum.TEST_PLAN_SUMMARY_UNRESOLVED);
        filterComponent.setAddFilterCallback("addTestPlanUnresolvedFilter");
        filterComponent.setEditFilterCallback("editTestPlanUnresolvedFilter");
        filterComponent.setDeleteFilterCallback("deleteTestPlanUnresolvedFilter");
        filterComponent.setClearFilterCallback("clearTestPlanUnresolvedFilter");
        filterComponent.setFilterCallback("filterTestPlanUnresolved");

        try {
		    // Saved filters are looked up by the user's id as text, the project id and the module
		    // name.
		    List<SynapseFilterOutputBean> availableFilters =
		        synapseFilterService.getFilters(String.valueOf(user.getId()), project.getId(), SynapseFilterModuleEnum.TEST_PLAN_SUMMARY_UNRESOLVED.getName());
            if (availableFilters != null) {
               filterComponent.setFilters(availableFilters);
            }
        } catch(InvalidDataException e) {
                log.debug(e.getMessage(), e);
                log.error(e.getMessage());
            }

        contextMap.put("filterComponent", filterComponent);

        // getAllVersionsForProjects takes a collection, so the single project is wrapped in a
        // list.
        List<Project> projects = new ArrayList<Project>();
        projects.add(project);
        Collection<Version> fixVersions = ComponentAccessor.getVersionManager().getAllVersionsForProjects(projects, true);
        Collection<ProjectComponent> components = project.getComponents();

        contextMap.put("fixVersions", fixVersions);
        contextMap.put("components", components);
        
        return contextMap;
    }

	/**
	 * Fetches the unresolved test plans and converts them into display beans; the helper gets the
	 * run and cycle services and a formatter bound to the logged-in user.
	 */
	private List<TestPlanSummaryDisplayBean> getTestPlanSummaryList(Project project) {
        log.debug("Retrieving testplan summary...");
        List<Issue> tpIssues = getUnresolvedTestPlans(project);
        
        PlanSummaryViewHelper helper = new PlanSummaryViewHelper(testRunService, testCycleService, null, dateTimeFormatter.forLoggedInUser());

        return helper.getTestPlanSummary(tpIssues);
	}

	/**
     * Extracts the defect keys by stripping the enclosing brackets and spaces.
     */
    public String getDefectKeys(String rawKeys) {
        // For example "[TP-3, TP-9]" becomes "TP-3,TP-9"; null or whitespace-only input returns an
        // empty string.
        if(rawKeys != null && rawKeys.trim().length() > 0 ) {
            return rawKeys.substring(1, rawKeys.length() - 1).replaceAll(" ", "");
        }

        return "";
    }

    private List<Issue> getUnresolvedTestPlans(Project project) {
        log.debug("Querying unresolved test plans");

        // defaultAnd joins every clause added below with AND, giving project, issue type and a
        // clause matching issues that have no resolution.
        JqlClauseBuilder jqlBuilder = JqlQueryBuilder.newBuilder().where().defaultAnd();
        jqlBuilder.project(new Long[]{ project.getId() });

        String[] testplanType = PluginUtil.getLocalizedIssueTypeNamesAsArray(synapseConfig, "Test Plan");

        // When no localized type names are found, the type clause is skipped and the search
        // matches every unresolved issue in the project.
        if(testplanType != null && testplanType.length > 0) {
            jqlBuilder.issueType(testplanType);
        }

        jqlBuilder.unresolved();

        Query jqlQuery = jqlBuilder.buildQuery();
        List<Issue> testPlans = Collections.emptyList();
        try {
            // The search runs as the logged-in user, so only issues that user may browse come
            // back, and the unlimited filter returns every match at once.
            SearchResults searchResult = searchService.search(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jqlQuery, PagerFilter.getUnlimitedFilter());
            if(searchResult != null) {
                testPlans = searchResult.getIssues();
            }
        } catch (SearchException e) {
            log.warn(e.getMessage());
            log.debug(e.getMessage(), e);
        }

        log.debug("Returning testplans : "+testPlans);
        return testPlans;
    }

}
