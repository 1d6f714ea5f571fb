/*
 * Renders HTML fragments for a test plan's cycles from Velocity templates. getCycleSummaryHtml
 * walks the supplied cycle beans, gathers their defect keys and marks whether runs are available
 * for each cycle. It then renders the summary template with permission flags. getAutomationRowHtml
 * renders one automation row for a cycle. The class has no fields, so callers can create a new
 * instance for each use, and services are passed in on every call.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestCycleSummaryDisplayBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CycleSummaryViewHelper {

	private final static String CYCLE_SUMMARY_RENDERER_TEMPLATE = "/templates/web/panel/test-cycle-summary-view.vm";
	private final static String CYCLE_AUTOMATION_RENDERER_TEMPLATE = "/templates/web/action/testcycle/automation-cycle-row.vm";
	private final static Logger log = Logger.getLogger(CycleSummaryViewHelper.class);

	public CycleSummaryViewHelper() {
	}
	
	
	/**
	 * 
	 * @param testPlanIssue - JIRA issue object for test plan
	 */
	public String getCycleSummaryHtml(Issue testPlanIssue, List<TestCycleSummaryDisplayBean> cycleSmyBeans, PermissionUtil permissionUtil, final TestCycleService testCycleService, final TestPlanMemberService testPlanMemberService, boolean showChart, boolean showActions, String contextPath, DateTimeFormatter dateTimeFormatter) {
		log.debug("Building cycle summary html for plan with id:" + testPlanIssue.getId());
		Map<String,Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("planId", testPlanIssue.getId());
		velocityParams.put("cycleSummaryList", cycleSmyBeans);
		// Collects the defect keys of every cycle into one list; duplicates across cycles are
		// kept, and cycles without defect stats are skipped.
		List<String> planDefects = new ArrayList<String>();
		for(TestCycleSummaryDisplayBean cycleSmyBean : cycleSmyBeans){
			if(cycleSmyBean.getDefectStat() != null && cycleSmyBean.getDefectStat().getCycleDefects() != null){
				planDefects.addAll(cycleSmyBean.getDefectStat().getCycleDefects());
			}
			// Mutates the caller's beans: runsAvailable is first set from whether the cycle has
			// test runs.
			cycleSmyBean.setRunsAvailable(testCycleService.hasTestRuns(cycleSmyBean.getCycle().getID()));
			// A cycle with no runs still counts as having runs available when its plan exists,
			// looked up by the cycle's plan id, and has at least one member. A missing plan or an
			// InvalidDataException leaves the flag false.
			if(!cycleSmyBean.isRunsAvailable()) {
				Issue testPlan =  ComponentAccessor.getIssueManager().getIssueObject(cycleSmyBean.getCycle().getTpId());
				if( testPlan != null){ 
					try {
						List<TestPlanMemberOutputBean> members =  testPlanMemberService.getTestPlanMembers(testPlan);
						if(members != null && members.size() > 0){
							cycleSmyBean.setRunsAvailable(true);
						}
					} catch (InvalidDataException e) {
						log.debug(e.getMessage(), e);
						log.error(e.getMessage());
					}
			
				}
			}
		}
		velocityParams.put("planDefects", planDefects);
		velocityParams.put("i18n", getI18n());
		velocityParams.put("this", this);
		velocityParams.put("showChart", showChart);
		velocityParams.put("showActions", showActions);
		velocityParams.put("contextPath", contextPath);
		velocityParams.put("issue", testPlanIssue);		
		// hasPermission checks the project permission to manage test plans. readOnly also takes
		// the licence, the plan's resolution and the user's edit rights into account.
		velocityParams.put("hasPermission", permissionUtil.hasSynapsePermission(testPlanIssue.getProjectObject(), SynapsePermission.MANAGE_TESTPLANS));
		velocityParams.put("readOnly", isReadOnly(permissionUtil, testPlanIssue));
		velocityParams.put("dateTimeFormatter", dateTimeFormatter);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
    	String html = vm.getEncodedBody("", CYCLE_SUMMARY_RENDERER_TEMPLATE, null, velocityParams);
		log.debug("Returning html : " + html);
		return html;
	}
	
	public String getAutomationRowHtml(TestCycleOutputBean cycleOutputBean, List<AutomationBuildDetailOutputBean> appOutputBean, PermissionUtil permissionUtil, Issue testPlanIssue) {
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("automationOuputBean", appOutputBean);
		velocityParams.put("i18n", getI18n());
		velocityParams.put("this", this);
		// executable needs the execute permission and a cycle that is still open, but unlike
		// isReadOnly it does not need edit rights on the plan.
		velocityParams.put("executable", isExecutable(permissionUtil, testPlanIssue, cycleOutputBean.getStatus()));
		// Status strings are compared exactly, so a differently cased status does not count as
		// Draft.
		velocityParams.put("isDraft", "Draft".equals(cycleOutputBean.getStatus()));
		velocityParams.put("hasManagePermission", permissionUtil.hasSynapsePermission(testPlanIssue.getProjectObject(), SynapsePermission.MANAGE_TESTPLANS));
		velocityParams.put("isReadOnly", isReadOnly(permissionUtil, testPlanIssue));
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", CYCLE_AUTOMATION_RENDERER_TEMPLATE, null, velocityParams);
		log.debug("Returning html : " + html);
		return html;
	}
	
	/**
	 * Example: a valid licence, an unresolved plan, status "In Progress" and the execute
	 * permission give true. The same inputs with status "Completed" or "Aborted" give false.
	 */
	public boolean isExecutable(PermissionUtil permissionUtil, Issue issue, String status) {
		boolean isReadOnly = isReadOnlyAutomation(permissionUtil, issue);
		boolean isCycleReadOnly = "Completed".equals(status) || "Aborted".equals(status);
		boolean hasExecutePermission = permissionUtil.hasSynapsePermission(issue.getProjectObject(), SynapsePermission.EXECUTE_TESTRUNS);
		return !isReadOnly && !isCycleReadOnly && hasExecutePermission;
	}
	
	/**
	 * Drops the first and last characters and all spaces, so "[A-1, A-2]" becomes "A-1,A-2"; null
	 * or blank input gives an empty string.
	 */
	public String getDefectKeys(String rawKeys){
		if ( rawKeys != null && rawKeys.trim().length() > 0 ) 
			return rawKeys.substring(1,rawKeys.length()-1).replaceAll(" ", "");
		return "";
	}
	
	/**
	 * Resolved on every render, so labels follow the locale of the user logged in at that moment.
	 */
	private I18nHelper getI18n(){
		return ComponentAccessor.getI18nHelperFactory().getInstance( ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() );
	}

	/**
	 * Read-only for automation means an invalid licence or a resolved plan; edit permission is not
	 * consulted.
	 */
	private boolean isReadOnlyAutomation (PermissionUtil permissionUtil, Issue issue) {
    	return !PluginUtil.hasValidLicense() 
				|| issue.getResolution() != null;
    }

	/**
	 * Adds the edit-permission check last, so it is skipped when the licence or the resolution
	 * already makes the plan read-only.
	 */
	private boolean isReadOnly(PermissionUtil permissionUtil, Issue issue) {
    	return !PluginUtil.hasValidLicense() 
				|| issue.getResolution() != null
				|| !permissionUtil.hasEditPermission(issue);
    }

}
