/*
 * Answers test plan queries: the plans of a project, the requirements linked to a plan, paged
 * requirement details, time-tracking figures, requirement coverage and filtered plan summaries.
 * Most methods that take a plan id first look the plan up through IssueManager and throw
 * InvalidDataException with a localized message when the id is missing or unknown. Coverage work
 * fetches the plan's members once, then asks RequirementServiceHelper, for each requirement, for
 * its covered test cases and run statistics. calculateCoverage compares the covered count with all
 * of the requirement's transitively linked test cases. The summary path turns sprint, fixVersion
 * and component lists into filter items, searches for unresolved plans with JQL, keeps the plans
 * that pass the filters and hands them to PlanSummaryViewHelper. The fields are assigned once in
 * the constructor and shared by every call.
 */
package com.zalviria.synapse.service.impl;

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
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.RequirementCoverageDisplayBean;
import com.zalviria.synapse.bean.TestPlanInputBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestPlanRequirementsBean;
import com.zalviria.synapse.bean.TestPlanSummaryDisplayBean;
import com.zalviria.synapse.bean.TimeTrackBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.manager.ReqTestCaseLinkManager;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.util.PluginUtil;
import com.zalviria.synapse.util.comparator.IssueComparator;
import com.zalviria.synapse.web.panel.PlanSummaryViewHelper;
import com.zalviria.synapserm.manager.RequirementManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * No per-request state is kept: each public call reads only the injected collaborators and the
 * helper built in the constructor.
 */
public class DefaultTestPlanService implements TestPlanService {
	private final TestPlanManager testPlanManager;
	private final TestCaseManager testCaseManager;
	private final RequirementManager requirementManager;
	private final ReqTestCaseLinkManager reqTestCaseLinkManager;
	private final TestRunManager testRunManager;
	private final IssueManager issueManager;
    private final I18nHelper i18n;
    private final SynapseConfig synapseConfig;
    private final SearchService searchService;
	private final TestRunService testRunService;
	private final TestCycleService testCycleService;
    private final DateTimeFormatter dateTimeFormatter;
	
	/**
	 * Package-visible and not final; the constructor builds it from the same requirement manager,
	 * link manager, config and i18n that this service receives.
	 */
	RequirementServiceHelper requirementServiceHelper = null;
	private static final Logger log = Logger.getLogger(DefaultTestPlanService.class);
	
	public DefaultTestPlanService(TestPlanManager testPlanManager, RequirementManager requirementManager, ReqTestCaseLinkManager reqTestCaseLinkManager, 
			TestRunManager testRunManager, TestCaseManager testCaseManager, IssueManager issueManager, 
			I18nHelper i18n, SynapseConfig synapseConfig, SearchService searchService, 
			TestRunService testRunService, TestCycleService testCycleService, DateTimeFormatter dateTimeFormatter) {
		this.testPlanManager = testPlanManager;
		this.requirementManager = requirementManager;
		this.reqTestCaseLinkManager = reqTestCaseLinkManager;
		this.testRunManager = testRunManager;
		this.issueManager = issueManager;
        this.i18n = i18n;
        this.synapseConfig = synapseConfig;
        this.testCaseManager = testCaseManager;
        this.searchService = searchService;
        this.testRunService = testRunService; 
        this.testCycleService = testCycleService;
        // Date-only formatters for the logged-in user are derived from this instance when
        // building plan summaries.
        this.dateTimeFormatter = dateTimeFormatter;
        requirementServiceHelper = new RequirementServiceHelper(requirementManager, reqTestCaseLinkManager, synapseConfig, i18n);
	}

	@Override
	public List<Issue> getTestPlans(String projectKey) {
		log.debug("Retrieving test plans for project:" + projectKey);
		return testPlanManager.getTestPlans(projectKey);
	}

	@Override
	public List<Issue> getRequirements(Long tpId) throws InvalidDataException {
		log.debug("Retrieving requirements for testplan:" + tpId);
		if(tpId != null) {
			Issue tpIssue = issueManager.getIssueObject(tpId);
			if(tpIssue != null) {
				TestPlanRequirementsBean testPlanRequirementsBean = 
						reqTestCaseLinkManager.getTestPlanRequirementDetails(tpIssue, 0, 0);
				List<Issue> requirementList = 					
						PluginUtil.convertToIssueObjectsWithViewPermission(testPlanRequirementsBean.getRequirementIds());
				
				log.debug("Involved requirements are :" + requirementList);
				// Never returns null: a null or empty conversion result becomes an empty list.
				if(requirementList != null && requirementList.size() > 0) {
					requirementList.sort(new IssueComparator());					
				} else {
					requirementList = new ArrayList<>();
				}
				return requirementList;
			} else {
				log.debug("No issue object found! Invalid tpIssueId received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tpId));
			}
		} else {
			log.debug("Testplan issue id received NULL");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
		}
	}
	
	@Override
	public TestPlanRequirementsBean getTestPlanRequirementDetails(Long tpId, int pageNumber, int recordsPerPage) throws InvalidDataException {
		log.debug("Retrieving requirements for testplan:" + tpId);
		if(tpId != null) {
			int startRecord = (pageNumber -1) * recordsPerPage;
			Issue tpIssue = issueManager.getIssueObject(tpId);
			if(tpIssue != null) {
				return reqTestCaseLinkManager.getTestPlanRequirementDetails(tpIssue, startRecord, recordsPerPage);
			} else {
				log.debug("No issue object found! Invalid tpIssueId received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tpId));
			}
		} else {
			log.debug("Testplan issue id received NULL");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
		}
	}
	
	@Override
	public TimeTrackBean getTimeTrackInfo(Long testPlanId) throws InvalidDataException {
		Issue testPlan = issueManager.getIssueObject(testPlanId);
		if(testPlan != null) {
			// The id is passed on, not the issue, so the figures are looked up by id.
			return getTestPlanTimeTrackInfo(testPlanId);
		}
		return new TimeTrackBean();
	}
	
	/**
	 * Returns null only for a null id. Percent fields scale each figure against the largest of the
	 * three.
	 */
	private TimeTrackBean getTestPlanTimeTrackInfo(Long testPlanId) throws InvalidDataException {
		TimeTrackBean timeTrackBean = new TimeTrackBean();
		if(testPlanId != null) {
			Long estimate = 0L;
			Long effort = 0L;
			Long forecast = 0L;
			// Estimate and effort come from the plan's test runs, while forecast comes from its
			// test cases; the zero values above are replaced here.
			estimate = testRunManager.getEstimate(testPlanId);
			effort = testRunManager.getEffort(testPlanId);
			forecast = testCaseManager.getForecast(testPlanId);
			
			timeTrackBean.setEstimate(estimate);
			timeTrackBean.setEffort(effort);
			timeTrackBean.setForecast(forecast);
			timeTrackBean.setEstimateDisplayLabel(PluginUtil.convertMinuteToPrettifiedText(estimate));
			timeTrackBean.setEffortDisplayLabel(PluginUtil.convertMinuteToPrettifiedText(effort));
			timeTrackBean.setForecastDisplayLabel(PluginUtil.convertMinuteToPrettifiedText(forecast));
			
			// These starting values are always overwritten below.
			Float estPercent = 100F, effPercent = 100F, forecastPercent = 100F;
			// Example: estimate 120, effort 90, forecast 60 give 100%, 75% and 50%.
			Long greatest = estimate;
			// On a tie the earlier value is kept, which does not change the result because the
			// values are equal.
			if(forecast > greatest) greatest = forecast;
			if(effort > greatest) greatest = effort;
			
			// When all three are zero or less, every percent is 0, which avoids dividing by zero.
			if(greatest > 0) {
				// Each Long is converted to float through its decimal text, and the percent is not
				// rounded, so 1 against 3 gives about 33.333336.
				estPercent = (Float.parseFloat(String.valueOf(estimate)) / Float.parseFloat(String.valueOf(greatest)))*100;
				effPercent = (Float.parseFloat(String.valueOf(effort)) / Float.parseFloat(String.valueOf(greatest)))*100;
				forecastPercent = (Float.parseFloat(String.valueOf(forecast)) / Float.parseFloat(String.valueOf(greatest)))*100;
			} else {
				estPercent = 0F;
				effPercent = 0F;
				forecastPercent = 0F;
			}
			
			timeTrackBean.setEstimatePercent(estPercent);
			timeTrackBean.setEffortPercent(effPercent);
			timeTrackBean.setForecastPercent(forecastPercent);
			
			return timeTrackBean;
		}
		return null;
	}
    

	@Override
	public TestPlanRequirementsBean getRequirementCoverageDetails(Long testPlanId, int pageNumber, int recordsPerPage) throws InvalidDataException {
		log.debug("Retrieving Requirement Coverage for the testplan : " + testPlanId + "; page: " + pageNumber);
		try {
			Issue testPlan = issueManager.getIssueObject(testPlanId);
			if(testPlan == null) {
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", testPlanId));
			}
			return getRequirementCoverage(testPlan, pageNumber, recordsPerPage);
		} catch (InvalidDataException ex) {
			log.debug(ex.getMessage(), ex);
			log.error(ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Coverage is computed only for the requirement ids on the requested page. The ids are then
	 * cleared, so the bean carries only display beans.
	 */
	private TestPlanRequirementsBean getRequirementCoverage(Issue testPlan, int pageNumber, int recordsPerPage) throws InvalidDataException {
		List<RequirementCoverageDisplayBean> reqCoverageBeanList = new ArrayList<>();
		
		TestPlanRequirementsBean testPlanRequirementsBean = 
				getTestPlanRequirementDetails(testPlan.getId(), pageNumber, recordsPerPage);
		List<Long> reqIds = testPlanRequirementsBean.getRequirementIds();
		
		if(reqIds != null && reqIds.size() > 0) {
			// Plan members are fetched once and shared by every requirement on the page.
			List<TestPlanMemberOutputBean> testPlanMembers = testPlanManager.getTestPlanMembers(testPlan);
			for (Long requirementId : reqIds) {
				// Requirements that fail validation are skipped, so the display list can be
				// shorter than the page.
				Issue requirement = PluginUtil.getValidatedIssue(requirementId);
				if(requirement != null) {
					RequirementCoverageDisplayBean reqCoverageBean = new RequirementCoverageDisplayBean();
					reqCoverageBean.setRequirement(requirement);
							
					List<Issue> coveredIssues = requirementServiceHelper.getCoveredTestCases(requirement.getId(), testPlanMembers);
					// The percentage is measured against every test case linked to the
					// requirement, not only those in this plan.
					reqCoverageBean.setPercentCoverage(calculateCoverage(requirement.getId(), coveredIssues.size()));
					reqCoverageBean.setRunStat(requirementServiceHelper.getRunStatistics(testRunManager, requirement.getId(), testPlan.getId(), coveredIssues));
					reqCoverageBeanList.add(reqCoverageBean);
				}
			}
		}
		testPlanRequirementsBean.setRequirementIds(null);
		// With no requirement ids on the page, this is an empty list, never null.
		testPlanRequirementsBean.setRequirementCoverageDisplayBeans(reqCoverageBeanList);
		return testPlanRequirementsBean;
	}
	
	@Override
	public List<RequirementCoverageDisplayBean> getRequirementCoverage(Long testPlanId) throws InvalidDataException{
		log.debug("Retrieving Requirement Coverage for the testplan : " + testPlanId);
		List<RequirementCoverageDisplayBean> reqCoverageBeanList = new ArrayList<>();
		try {
			List<Issue> requirementList = getRequirements(testPlanId);
			// getRequirements has already thrown for a null or unknown id, so this lookup runs
			// only for a plan id that was found.
			Issue testPlan = issueManager.getIssueObject(testPlanId);
			
			List<TestPlanMemberOutputBean> testPlanMembers = testPlanManager.getTestPlanMembers(testPlan);

			// Unlike the paged method, these requirements are not validated again one by one; they
			// come already converted from getRequirements.
			for (Issue requirement : requirementList) {
				RequirementCoverageDisplayBean reqCoverageBean = new RequirementCoverageDisplayBean();
				reqCoverageBean.setRequirement(requirement);
						
				List<Issue> coveredIssues = requirementServiceHelper.getCoveredTestCases(requirement.getId(), testPlanMembers);
				reqCoverageBean.setPercentCoverage(calculateCoverage(requirement.getId(), coveredIssues.size()));
				reqCoverageBean.setRunStat(requirementServiceHelper.getRunStatistics(testRunManager, requirement.getId(), testPlanId, coveredIssues));
				reqCoverageBeanList.add(reqCoverageBean);
			}
		} catch (InvalidDataException ex) {
			log.debug(ex.getMessage(), ex);
			log.error(ex.getMessage());
			throw ex;
		}
		log.debug("Returning coverage :" + reqCoverageBeanList);
		return reqCoverageBeanList;
	}
	
	/**
	 * Percent of all transitively linked test cases that the plan covers, rounded to two decimals.
	 * For example, 2 of 3 gives 66.67.
	 */
	private double calculateCoverage(Long requirementId, Integer coveredTestCasesCount) throws InvalidDataException{
		log.debug("Calculating coverage for requirement:" + requirementId);
		// A fresh set on each call; the helper collects the linked test cases into it.
		Set<Issue> setOfIssues = new HashSet<>();
		Set<Issue> linkTcs = requirementServiceHelper.getAllTransitiveTestCases(setOfIssues, requirementId);
		log.debug("Linked Testcases :" + linkTcs);
	    // The US locale keeps '.' as the decimal separator, so the formatted text parses back into
	    // a Double.
	    DecimalFormat decimalFormatter = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
	    decimalFormatter.applyPattern("#.##");
	    // Multiplying by 1.0 forces floating-point division, which integer division would reduce
	    // 2/3 to 0. The "#.##" pattern rounds half-even and drops trailing zeros, so 3 of 3
	    // formats as "100" and 1 of 8 as "12.5" before being parsed back.
	    return new Double(decimalFormatter.format(((coveredTestCasesCount*1.0)/linkTcs.size())*100));
	}

	@Override
	public List<TestPlanSummaryDisplayBean> getTestPlans(TestPlanInputBean testPlanInputBean) {
		Project project = ComponentAccessor.getProjectManager().getProjectObj(testPlanInputBean.getProjectId());		
		if(project != null) {
			// Sprint, fixVersion and component items are collected into one list in that order;
			// getFilters returns a new ArrayList, so addAll can extend it.
			List<TreeFilterItem> filters = getFilters("sprint", testPlanInputBean.getSprint());
			filters.addAll(getFilters("fixVersion", testPlanInputBean.getFixVersion()));
			filters.addAll(getFilters("component", testPlanInputBean.getComponent()));
			List<Issue> tpIssues = getUnresolvedTestPlans(project);
			List<Issue> filteredPlans = new ArrayList<>();
			// When all three inputs are blank, no filters exist and every unresolved plan is kept.
			if(filters == null || filters.size() == 0) {
				filteredPlans = tpIssues;
			} else {				
				if(tpIssues != null && tpIssues.size() > 0) {
					for (Issue testPlan : tpIssues) {
						boolean isPassed = PluginUtil.isFilterPassed(testPlan, filters);
						if(isPassed) {
							filteredPlans.add(testPlan);
						}
					}
				}
			}
			
			if(filteredPlans != null) {
				// A new helper and a date-only formatter for the logged-in user are built on each
				// call.
				PlanSummaryViewHelper helper = new PlanSummaryViewHelper(testRunService, testCycleService, null, dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.DATE));			
				return helper.getTestPlanSummary(filteredPlans);
			}
		}
		return null;
	}
	
	/**
	 * One filter item per comma-separated value, trimmed, so "a, b" yields "a" and "b". A
	 * blank key or value yields no items.
	 */
	private List<TreeFilterItem> getFilters(String filterTypeKey, String values) {
		List<TreeFilterItem> filters = new ArrayList<>();
		if(StringUtils.isNotBlank(filterTypeKey) && StringUtils.isNotBlank(values)) {
			String[] filterValues = values.split(",");
			for (String value : filterValues) {
				TreeFilterItem filter = new TreeFilterItem();
				filter.setKey(filterTypeKey);
				filter.setValue(value.trim());
				filters.add(filter);
			}
		}
		return filters;
	}
	
	/**
	 * JQL: this project AND unresolved AND, when localized Test Plan type names exist, one of
	 * those issue types. Without type names the issue type is not restricted.
	 */
	private List<Issue> getUnresolvedTestPlans(Project project){
		log.debug("Querying unresolved test plans");
        // defaultAnd joins each clause added below with AND, so the order of the calls does not
        // change the query.
        JqlClauseBuilder jqlBuilder = JqlQueryBuilder.newBuilder().where().defaultAnd();
        jqlBuilder.project(project.getId());
        String[] testplanType = PluginUtil.getLocalizedIssueTypeNamesAsArray(synapseConfig, "Test Plan");
        if(testplanType != null && testplanType.length > 0) {
        	// Several localized names are passed together, so a plan of any one of those issue
        	// types matches.
        	jqlBuilder.issueType(testplanType);
        }
        jqlBuilder.unresolved();
        	
        Query jqlQuery = jqlBuilder.buildQuery();
        // Collections.emptyList is immutable; when the filter list is empty, getTestPlans passes
        // this list on unchanged.
        List<Issue> testPlans = Collections.emptyList();
        try {
            // Runs as the logged-in user, so that user's permissions limit the results. The
            // unlimited pager returns every match.
            SearchResults searchResult =  searchService.search(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), 
            		jqlQuery, PagerFilter.getUnlimitedFilter());
            if (searchResult != null) {
                testPlans = searchResult.getIssues();
            }
        } catch (SearchException e) {
        	log.warn(e.getMessage());
        	log.debug(e.getMessage(), e);
        }
        log.debug("Returning testplans : " + testPlans);
        return testPlans;
    }
}
