/*
 * Renders Velocity templates into HTML fragments for test run defects, step defects, test cycle
 * rows, cycle defect statistics and ad hoc run rows, and answers the permission and state
 * questions those rows depend on. Each render method starts from the platform's default Velocity
 * params, adds its own entries plus an I18nHelper for the logged-in user, and renders one fixed
 * template path through the VelocityManager. The boolean helpers combine license state, the test
 * plan's resolution, Synapse permissions on the plan's project and the cycle's status text.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.DefectStatBean;
import com.zalviria.synapse.bean.IssueWrapperBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunDisplayBean;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.util.PluginUtil;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.app.FieldMethodizer;

import webwork.action.ServletActionContext;

/**
 Helper class that renders velocity templates for test runs, test cycle rows and defects
 and returns the resulting HTML.
 */
public class TestRunHelper {

    /**
     * Each path is passed as the template name with an empty directory prefix in the
     * getEncodedBody calls below.
     */
    private static final String TEST_RUN_BUG_VIEW = "/templates/web/view/test-run-bug-view.vm";
    private static final String TEST_RUN_STEP_BUG_VIEW = "/templates/web/view/test-run-step-bug-view.vm";
    private static final String TEST_CYCLE_ROW_VIEW = "/templates/web/action/testcycle/test-cycle-row-view.vm";
    private static final String ADHOC_ROW_VIEW = "/templates/web/view/adhoc-testrun-row-view.vm";
    private static final String TEST_CYCLE_DEFECTS_VIEW = "/templates/web/action/testcycle/test-cycle-defect-view.vm";

    private static final Logger log = Logger.getLogger(TestRunHelper.class);

    /**
     * Renders the defect list for one test run; mode is passed straight into the template, which
     * decides what it changes in the output.
     */
    public static String getTestRunBugHtml(String testRunId, Collection<IssueWrapperBean> issues, String mode) {

        log.debug("Building testrunbug view html for testrunid :"+testRunId);

        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("testRunBugs", issues);
        velocityParams.put("testRunId", testRunId);
        velocityParams.put("i18n", getI18n());
        velocityParams.put("mode", mode);

        log.debug("VelocityParams :"+velocityParams);
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", TEST_RUN_BUG_VIEW, null, velocityParams);
        log.debug("Returning html : "+html);
        return html;
    }

    /**
     * Works like getTestRunBugHtml but for a single step, adding the step id under testRunStepId.
     */
    public static String getTestRunStepBugHtml(String testRunId, String stepId, Collection<IssueWrapperBean> issues, String mode) {

        log.debug("Building testrunstepbug view html for testrunstepId:"+stepId);

        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("testRunStepBugs", issues);
        velocityParams.put("testRunId", testRunId);
        velocityParams.put("testRunStepId", stepId);
        velocityParams.put("i18n", getI18n());
        velocityParams.put("mode", mode);
        

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", TEST_RUN_STEP_BUG_VIEW, null, velocityParams);
        log.debug("Returning html :"+html);
        return html;
    }
    
    /**
     * Renders one row of the test cycle table from flags computed by the caller; the bean's cycle
     * must be non-null, since its id is read directly.
     */
    public static String getTestRunHtml(
    		TestRunDisplayBean testRunDisplayBean,
    		boolean hasManagePermission,
    		boolean isReadOnly,
    		boolean executable,
    		boolean hasExecutePermission,
    		boolean isCycleReadOnly,
    		boolean isDraft,
            String contextPath){

        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("hasManagePermission", hasManagePermission);
        velocityParams.put("isReadOnly", isReadOnly);
        velocityParams.put("isCycleReadOnly", isCycleReadOnly);
        velocityParams.put("testCycleBean", testRunDisplayBean.getCycle());
        velocityParams.put("executable", executable);
        velocityParams.put("hasExecutePermission", hasExecutePermission);
        velocityParams.put("draft", isDraft);
        velocityParams.put("i18n", getI18n());
        velocityParams.put("cycleId", testRunDisplayBean.getCycle().getID());
        // FieldMethodizer exposes the public static fields of ColumnConfigOutputBean to the
        // template by name, so it can use those constants without an instance.
        velocityParams.put("columnConfigOutputBeanClass", new FieldMethodizer("com.zalviria.synapse.core.column.config.ColumnConfigOutputBean"));
        velocityParams.put("contextPath", contextPath);
        velocityParams.put("member", testRunDisplayBean);

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", TEST_CYCLE_ROW_VIEW, null, velocityParams);
        log.debug("Returning html :"+html);
        return html;
    }
    
    /**
     * Renders the defect statistics for one cycle, with the cycle id passed along under cycleId.
     */
    public static String getTestRunDefectsHtml(Integer cycleId, DefectStatBean defectStatBean) {

        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("defectStat", defectStatBean);
        velocityParams.put("i18n", getI18n());
        velocityParams.put("cycleId", cycleId);

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", TEST_CYCLE_DEFECTS_VIEW, null, velocityParams);
        log.debug("Returning html :"+html);
        return html;
    }

    /**
     * Builds a fresh I18nHelper for the current logged-in user on each call, so texts follow that
     * user's language.
     */
    private static I18nHelper getI18n() {
        return ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }

    public static boolean hasExecutePermission(PermissionUtil permissionUtil, Issue testPlan) {
        return permissionUtil.hasSynapsePermission(testPlan.getProjectObject(), SynapsePermission.EXECUTE_TESTRUNS);
    }

    public static boolean hasManagePermission(PermissionUtil permissionUtil, Issue testPlan) {
		return permissionUtil.hasSynapsePermission(testPlan.getProjectObject(), SynapsePermission.MANAGE_TESTPLANS);
	}

	/**
	 * True when any one holds: no valid license, the plan has a resolution, or the user lacks edit
	 * permission; a licensed, unresolved plan the user cannot edit is still read-only.
	 */
	public static boolean isReadOnly(PermissionUtil permissionUtil, Issue testPlan) {
		return  (!PluginUtil.hasValidLicense() || isTestPlanResolved(testPlan) ||
	             !permissionUtil.hasEditPermission(testPlan));
	}

	/**
	 * Unlike isReadOnly, edit permission is not checked; it needs the execute permission and a
	 * cycle not Completed or Aborted, so a user with execute but no edit rights on an unresolved
	 * plan in a Draft cycle can execute.
	 */
	public static boolean isExecutable(PermissionUtil permissionUtil, Issue testPlan,
			                                           TestCycleOutputBean testCycleBean) {
		
		boolean isReadOnly = (!PluginUtil.hasValidLicense() || isTestPlanResolved(testPlan));
        boolean isCycleReadOnly = isCycleReadOnly(testCycleBean);
        boolean hasExecutePermission = hasExecutePermission(permissionUtil, testPlan);

		return (!isReadOnly && !isCycleReadOnly && hasExecutePermission);
	}

    public static boolean isDraft(TestCycleOutputBean testCycleOutputBean) {
      // The comparison is exact and case-sensitive, and a null status yields false because equals
      // is called on the literal.
      return ("Draft".equals(testCycleOutputBean.getStatus()));
    }

    /**
     * Any non-null resolution counts as resolved.
     */
    private static boolean isTestPlanResolved(Issue testPlan) {
	    return (testPlan.getResolution() != null);
	}

    /**
     * Only the exact statuses Completed and Aborted make a cycle read-only; any other value,
     * including null, leaves it writable.
     */
    public static boolean isCycleReadOnly(TestCycleOutputBean testCycleOutputBean) {
        return ("Completed".equals(testCycleOutputBean.getStatus()) || "Aborted".equals(testCycleOutputBean.getStatus()));
    }
    
    /**
     * Renders an ad hoc test run row; adhocDefects is passed as text, the execute label is
     * translated up front, and the request is taken from the webwork ServletActionContext of the
     * current thread.
     */
    public static String getAdhocTestRunHtml(TestRunDisplayBean testRunDisplayBean, Issue testPlan, 
    		                                           String adhocDefects, PermissionUtil permissionUtil, 
    		                                           DateTimeFormatter dateTimeFormatter) {

        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("adhocTestRun", testRunDisplayBean);
        velocityParams.put("dateTimeFormatter", dateTimeFormatter);
        velocityParams.put("execute", getI18n().getText("synapse.common.label.execute"));
        velocityParams.put("adhocDefects", adhocDefects);
        velocityParams.put("i18n", getI18n());
        velocityParams.put("request", ServletActionContext.getRequest());
        // The template gets the configured jira.baseurl application property under baseurl.
        velocityParams.put("baseurl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", ADHOC_ROW_VIEW, null, velocityParams);
        log.debug("Returning html :"+html);
        return html;
    }
}
