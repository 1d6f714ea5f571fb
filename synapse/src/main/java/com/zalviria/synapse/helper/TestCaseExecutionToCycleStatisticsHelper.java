/*
 * Renders a test plan's per-cycle execution statistics as HTML through a Velocity template. The
 * constructor takes a map from cycle to TesterExecutionStatisticsBean, the plan issue and a record
 * count. It also fetches the issue manager and an I18nHelper. getHtml loads these into the
 * template parameters, adds grand totals summed over all cycles, and renders the template. The
 * helper passes itself as "this" so the template can call getIssue, getDefectKeys and
 * getPercentage while rendering.
 */
package com.zalviria.synapse.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.TesterExecutionStatisticsBean;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * This helper Class displays a test cycle comparison report for a given test plan
 */
public class TestCaseExecutionToCycleStatisticsHelper {

	private final I18nHelper i18n;
	private final IssueManager issueManager;
	private Map<String, TesterExecutionStatisticsBean> statisticsMap = null;
	private String cycleId;
	private Issue testPlan;
	/**
	 * Kept as a string and handed to the template unchanged under "number".
	 */
	private String numberOfRecords;

	private static final String TESTCASE_CYCLE_STATISTICS_GADGET_VIEW = "/templates/web/view/testcase-cycle-statistics-gadget-view.vm";

	private static final Logger log = Logger.getLogger(TestCaseExecutionToCycleStatisticsHelper.class);
	
	public TestCaseExecutionToCycleStatisticsHelper(
			Map<String, TesterExecutionStatisticsBean> statisticsMap,
			Issue testPlan, String numberOfRecords) {
		super();
		this.statisticsMap = statisticsMap;
		this.testPlan = testPlan;
		this.numberOfRecords = numberOfRecords;

		issueManager = ComponentAccessor.getIssueManager();
		// Messages use the locale of the user logged in when the helper is built, not when getHtml
		// runs.
		i18n = ComponentAccessor.getI18nHelperFactory().getInstance(
				ComponentAccessor.getJiraAuthenticationContext()
						.getLoggedInUser());
	}
	//This constructs a html for the helper class
	public String getHtml() {
		log.debug("Constructing Html");
		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("statisticsMap", statisticsMap);
		velocityParams.put("this", this);
		velocityParams.put("i18n", i18n);
		velocityParams.put("testPlanId", testPlan.getId());
		velocityParams.put("testPlanIssue", testPlan);
		velocityParams.put("testPlanKey", testPlan.getKey());
		velocityParams.put("projectId", testPlan.getProjectObject().getId());
		velocityParams.put("projectName", testPlan.getProjectObject().getName());
		velocityParams.put("number", numberOfRecords);
		// The same base URL is exposed under two names, baseUrl and jiraBaseUrl, so the template
		// can use either.
		velocityParams.put("baseUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
		velocityParams.put("jiraBaseUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
		
		
		Set<String> cycles = statisticsMap.keySet();
		// Test case counts are added per cycle, so a case run in two cycles counts twice. Bugs go
		// into a set instead and count once: passed 3 in cycle A plus 2 in B gives 5, while bugs
		// {B1,B2} and {B2} give grandDefectsTotal 2.
		int grandTotal = 0, grandNotTestedTotal = 0, grandPassedTotal = 0, grandFailedTotal = 0, grandBlockedTotal = 0, grandNATotal = 0, grandDefectsTotal=0;
		Set<String> totalBugs = new HashSet<String>();
		for(String cycle : cycles){
			
			TesterExecutionStatisticsBean executionStatisticsBean = statisticsMap.get(cycle);
			grandTotal += executionStatisticsBean.getTotalTcs().intValue();
			grandNotTestedTotal += executionStatisticsBean.getNotTestedTcs().size();
			grandPassedTotal += executionStatisticsBean.getPassedTcs().size();
			grandFailedTotal += executionStatisticsBean.getFailedTcs().size();
			grandBlockedTotal += executionStatisticsBean.getBlockedTcs().size();
			grandNATotal += executionStatisticsBean.getNotApplicableTcs().size();
			// A cycle with a null or empty bug collection adds no defects.
			if(executionStatisticsBean.getBugs() != null && executionStatisticsBean.getBugs().size()>0)
				totalBugs.addAll(executionStatisticsBean.getBugs());
		}
		grandDefectsTotal = totalBugs.size();
		velocityParams.put("grandTotal", grandTotal);
		velocityParams.put("grandNotTestedTotal", grandNotTestedTotal);
		velocityParams.put("grandPassedTotal", grandPassedTotal);
		velocityParams.put("grandFailedTotal", grandFailedTotal);
		velocityParams.put("grandBlockedTotal", grandBlockedTotal);
		velocityParams.put("grandNATotal", grandNATotal);
		velocityParams.put("grandDefectsTotal", grandDefectsTotal);
		
		
		log.debug("VelocityParams :" + velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", TESTCASE_CYCLE_STATISTICS_GADGET_VIEW,
				null, velocityParams);
		log.debug("Returning html : " + html);
		return html;
	}
	
	/**
	 * Lets the template turn an issue id into its Issue through the issue manager.
	 */
	public Issue getIssue(Long issueId){
		return issueManager.getIssueObject(issueId);
	}

	/**
	 * Drops the first and last character and removes all spaces, so "[BUG-1, BUG-2]" becomes
	 * "BUG-1,BUG-2". Null or blank input gives an empty string.
	 */
	public String getDefectKeys(String rawKeys) {
		if (rawKeys != null && rawKeys.trim().length() > 0) {
			return rawKeys.substring(1, rawKeys.length() - 1).replaceAll(" ",
					"");
		}
		return "";
	}
	//Getting the percentage of the testCaseExecution For Cycle
	public String getPercentage(double value, double total) {
		// A value of zero or less returns null instead of "0". Otherwise value/total*100 is shown
		// with at most one decimal: 1 of 3 gives "33.3" and 2 of 4 gives "50".
		if(value > 0){
			double percentage = (value/total);
			double finalPercentage = percentage * 100 ;
			DecimalFormat myFormatter = new DecimalFormat("###.#");
			return myFormatter.format(finalPercentage);
		}
		return null;
		
	}

}
