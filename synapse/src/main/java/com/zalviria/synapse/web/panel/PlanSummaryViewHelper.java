/*
 * Builds test plan summaries and renders them to HTML. getTestPlanSummary turns each plan issue
 * into a display bean holding cycle, run and defect statistics from TestRunService, plus a
 * de-duplicated defect list. getPlanSummaryHtml computes those summaries and, for each plan, adds
 * the cycle summary HTML from CycleSummaryViewHelper, keyed by plan id. getUnresolvedPlansHtml
 * renders a summary list that is already built. The services and formatter are fixed at
 * construction.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.CycleStatBean;
import com.zalviria.synapse.bean.DefectStatBean;
import com.zalviria.synapse.bean.RunStatBean;
import com.zalviria.synapse.bean.TestPlanSummaryDisplayBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PlanSummaryViewHelper {

	private final TestRunService testRunService;
	private final TestPlanMemberService testPlanMemberService;
	private final TestCycleService testCycleService;
	private final static String RESOLVED_PLAN_SUMMARY_RENDERER_TEMPLATE = "/templates/web/panel/test-plan-resolved-summary-view.vm";
	private final static String UNRESOLVED_PLAN_SUMMARY_RENDERER_TEMPLATE = "/templates/web/panel/test-plan-unresolved-summary-view.vm";
	private final static Logger log = Logger.getLogger(PlanSummaryViewHelper.class);
	private final DateTimeFormatter dateTimeFormatter;


	
	public PlanSummaryViewHelper(TestRunService testRunService,
			TestCycleService testCycleService, TestPlanMemberService testPlanMemberService,
			DateTimeFormatter dateTimeFormatter) {
		this.testRunService = testRunService;
		this.testCycleService = testCycleService;
		this.dateTimeFormatter = dateTimeFormatter;
		this.testPlanMemberService = testPlanMemberService;
	}

	/**
	 * Retrieves summary of test plans contianing different statistics of test plan and details of test cycle included.
	 */
	public List<TestPlanSummaryDisplayBean> getTestPlanSummary(final List<Issue> tpIssues) {
		log.debug("Retrieving plansummary bean for testplans : " + tpIssues);
		List<TestPlanSummaryDisplayBean> tpSummaryList = new ArrayList<TestPlanSummaryDisplayBean>();
		TestPlanSummaryDisplayBean tpSummary;

        // Each plan yields exactly one bean, in input order. A failing statistic is left at a
        // freshly constructed bean and the plan is not dropped.
        for (Issue tpIssue : tpIssues){
            tpSummary = new TestPlanSummaryDisplayBean();
            tpSummary.setIssue(tpIssue);

            CycleStatBean cycleStat = new CycleStatBean();
            // InvalidDataException is logged as a warning; any other exception is logged at error
            // level, with its stack trace at debug.
            try {
                cycleStat = testRunService.getCycleStatForTestPlan(tpIssue.getId());// get cycle stats.
            } catch (InvalidDataException e) {
            	log.warn(e.getMessage());
            }  catch (Exception e) {
    			log.debug(e.getMessage(), e);
    			log.error(e.getMessage());
    		}
            tpSummary.setCycleStat(cycleStat);
            
            //Get Test Run statistics
            RunStatBean runStat = new RunStatBean();
            try {
                runStat = testRunService.getRunStatForTestPlan(tpIssue.getId());
            } catch (InvalidDataException e) {
            	log.warn(e.getMessage());
            } catch (Exception e) {
    			log.debug(e.getMessage(), e);
    			log.error(e.getMessage());
    		}
            tpSummary.setRunStat(runStat);
            
            //Get defect data statistics
            DefectStatBean defectStat = new DefectStatBean();
            // Unlike the two lookups above, only InvalidDataException is caught here, so any other
            // exception from the defect lookup ends the whole method.
            try {
                defectStat = testRunService.getDefectStatForTestPlan(tpIssue.getId());
            } catch (InvalidDataException e) {
            	log.warn(e.getMessage());
            }
            tpSummary.setDefectStat(defectStat);
            
            // Passing through a HashSet removes duplicate defect keys and does not keep the
            // original order.
            Set<String> tmpSet = new HashSet<String>(defectStat.getPlanDefects());
            tpSummary.setPlanDefects(new ArrayList<String>(tmpSet));
            
            log.debug("defectStat.getPlanDefects() plan defects"+defectStat.getPlanDefects());
            log.debug("tpSummary plan defects"+tpSummary.getPlanDefects());
            tpSummaryList.add(tpSummary);
        }
        log.debug("Returning plan summary beans :" + tpSummaryList);
		return tpSummaryList;
	}
	
	public String getPlanSummaryHtml(List<Issue> testPlans, PermissionUtil permissionUtil, String contextPath) {
		log.debug("Building html for test plan summary for testplans :" + testPlans);
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		// Statistics for every plan are computed first; the cycle HTML below is built in a
		// separate pass and stored per plan id.
		velocityParams.put("testPlanSummaryList", getTestPlanSummary(testPlans));
		Map<Long, String> cycleSummaryMap = new HashMap<Long, String>();
		// CycleSummaryViewHelper has no state, so one instance serves every plan.
		CycleSummaryViewHelper cycleSummaryHelper = new CycleSummaryViewHelper();
		for (Issue testPlan : testPlans) {
			// Each plan's cycles are rendered with the chart shown and actions hidden; a plan id
			// that appears twice overwrites its earlier entry.
			cycleSummaryMap.put(testPlan.getId(), cycleSummaryHelper.getCycleSummaryHtml(testPlan, testCycleService.getTestCycleSummaryList(testPlan.getId()), permissionUtil, testCycleService, testPlanMemberService, true, false, contextPath, dateTimeFormatter));
		}
		velocityParams.put("cycleSummaryMap", cycleSummaryMap);
		velocityParams.put("i18n", getI18n());
		velocityParams.put("this", this);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// This method always renders the resolved-plan template.
		String html = vm.getEncodedBody("", RESOLVED_PLAN_SUMMARY_RENDERER_TEMPLATE, null, velocityParams);
		log.debug("Returning html :" + html);
		return html;
	}
	
	/**
	 * Drops the first and last characters and removes every space, so "[B-1, B-2]" gives
	 * "B-1,B-2"; null or blank input gives an empty string.
	 */
	public String getDefectKeys(String rawKeys){
		if ( rawKeys != null && rawKeys.trim().length() > 0 ) 
			return rawKeys.substring(1,rawKeys.length()-1).replaceAll(" ", "");
		return "";
	}	

	/**
	 * Looked up on every render, so labels follow the locale of the user logged in at that time.
	 */
	private I18nHelper getI18n(){
		return ComponentAccessor.getI18nHelperFactory().getInstance( ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() );
	}


	/**
	 * Takes summaries the caller has already built, for example with getTestPlanSummary, and
	 * renders them with the unresolved-plan template and the context path.
	 */
	public String getUnresolvedPlansHtml(List<TestPlanSummaryDisplayBean> testPlanSummaryList, PermissionUtil permissionUtil, String contextPath) {
		log.debug("Building summary html for unresolved plans :" + testPlanSummaryList);
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("testPlanSummaryList", testPlanSummaryList);
		velocityParams.put("contextPath", contextPath);
		velocityParams.put("i18n", getI18n());
		velocityParams.put("this", this);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", UNRESOLVED_PLAN_SUMMARY_RENDERER_TEMPLATE, null, velocityParams);
		log.debug("Returning html :" + html);
		return html;
	}


	
}
