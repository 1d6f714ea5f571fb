/*
 * Renders HTML fragments for requirement screens. Each method fills a Velocity parameter map,
 * starting from the platform defaults, and merges it with one fixed template path. The static
 * methods each take lists or issues the caller has already gathered and return one fragment:
 * members, parent branch, single node, children branch, linked test cases or defects. The instance
 * methods build a test plan summary from test run data. The instance itself is put into that
 * template's context as "this", which makes its public methods such as getRunStatusColor and
 * getDefectKeys reachable from the template.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.TestPlanDisplayBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.helper.TestPlanDisplayHelper;
import com.zalviria.synapse.helper.TestRunLozHelper;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class RequirementMemberHelper {

	private static final Logger log = Logger.getLogger(RequirementMemberHelper.class);
	/**
	 * Velocity template paths. Each render method below uses exactly one of these constants.
	 */
	private static final String  REQUIREMENT_MEMBER_VIEW_TEMPLATE = "/templates/web/action/requirement/requirement-member-view.vm";
	private static final String  REQUIREMENT_PARENT_BRANCH_VIEW_TEMPLATE = "/templates/web/action/requirement/requirement-parent-branch-view.vm";
	private static final String  REQUIREMENT_NODE_VIEW_TEMPLATE = "/templates/web/action/requirement/requirement-node-view.vm";
	private static final String  REQUIREMENT_CHILDREN_BRANCH_VIEW_TEMPLATE = "/templates/web/action/requirement/requirement-children-branch-view.vm";
	private static final String  REQUIREMENT_TEST_CASE_VIEW_TEMPLATE = "/templates/web/action/requirement/requirement-test-case-view.vm";
	private static final String  TEST_PLAN_SUMMARY_VIEW_TEMPLATE = "/templates/web/panel/requirement-testcase-testplan.vm";
	private static final String  REQUIREMENT_DEFECTS_VIEW_TEMPLATE = "/templates/web/panel/requirement-bugs-view.vm";
	
	/**
	 * Starting from the default Velocity params gives the template the platform's standard context
	 * as well as these keys. The relation string is passed through unchanged.
	 */
	public static String getMemberHtml(List<Issue> requirements, String relation, ApplicationProperties applicationProperties, I18nHelper i18n){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("members", requirements);
		velocityParams.put("relation", relation);
		velocityParams.put("baseurl", applicationProperties.getString(APKeys.JIRA_BASEURL));
		velocityParams.put("i18n", i18n);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// The empty directory argument means the template constant is used as the complete path.
		String html = vm.getEncodedBody("", REQUIREMENT_MEMBER_VIEW_TEMPLATE, null, velocityParams);
		log.debug("Generated Requirement member HTML for relation "+relation);
		return html;
	}
	
	public static String getParentHtml(List<Issue> requirements, ApplicationProperties applicationProperties){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("members", requirements);
		velocityParams.put("baseurl", applicationProperties.getString(APKeys.JIRA_BASEURL));
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", REQUIREMENT_PARENT_BRANCH_VIEW_TEMPLATE, null, velocityParams);
		log.debug("Generated Parent Requirements for tree ");
		return html;
	}
	
	/**
	 * The margin is handed to the template unchanged. No depth or indentation is worked out here.
	 */
	public static String getNodeHtml(Issue requirement, ApplicationProperties applicationProperties, int margin){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("requirement", requirement);
		velocityParams.put("baseurl", applicationProperties.getString(APKeys.JIRA_BASEURL));
		velocityParams.put("margin", margin);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", REQUIREMENT_NODE_VIEW_TEMPLATE, null, velocityParams);
		log.debug("Generated Parent Requirements for tree ");
		return html;
	}
	
	public static String getChildrenHtml(List<Issue> requirements, ApplicationProperties applicationProperties){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("members", requirements);
		velocityParams.put("baseurl", applicationProperties.getString(APKeys.JIRA_BASEURL));
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", REQUIREMENT_CHILDREN_BRANCH_VIEW_TEMPLATE, null, velocityParams);
		log.debug("Generated Parent Requirements for tree ");
		return html;
	}

	/**
	 * Test cases linked directly are passed in testCases. Keys of tcAndReqMap that are not among
	 * them become transitiveTestCases. For example, direct [TC-1] with map keys {TC-1, TC-2} gives
	 * transitive [TC-2].
	 */
	public static String getRequirementTestCasesHtml(List<Issue> testCases, Map<Issue, List<Issue>> tcAndReqMap,
			ApplicationProperties applicationProperties, I18nHelper i18n, boolean readOnly, boolean hasPermission){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("testCases", testCases);
		// Copying the key set into a new list lets removeAll run without altering tcAndReqMap.
		List<Issue> transitiveTestCases = new ArrayList<Issue>(tcAndReqMap.keySet());
		// When the map is empty or testCases is null, neither transitiveTestCases nor tcAndReqMap
		// is put into the context, so the template sees neither key.
		if(transitiveTestCases != null && transitiveTestCases.size() > 0 && testCases != null){
			transitiveTestCases.removeAll(testCases);
			velocityParams.put("transitiveTestCases", transitiveTestCases);
			velocityParams.put("tcAndReqMap", tcAndReqMap);
		}
		velocityParams.put("baseurl", applicationProperties.getString(APKeys.JIRA_BASEURL));
		velocityParams.put("i18n", i18n);
		// The readOnly and hasPermission flags are passed separately. This method does not combine
		// them.
		velocityParams.put("readOnly", readOnly);
		velocityParams.put("hasPermission", hasPermission);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", REQUIREMENT_TEST_CASE_VIEW_TEMPLATE, null, velocityParams);
		log.debug("Generated Requirement Test Case HTML ");
		return html;
	}
	
	public static String getRequirementDefectsHtml(List<Issue> defects, Issue currentRequirement, 
			I18nHelper i18n, int defaultDisplayLength, String contextPath){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("defects", defects);
		velocityParams.put("defaultDisplayLength", defaultDisplayLength);
		// Only the requirement's key is exposed, not the issue itself. currentRequirement must be
		// non-null.
		velocityParams.put("currentReqKey", currentRequirement.getKey());
		velocityParams.put("contextPath", contextPath);
		velocityParams.put("i18n", i18n);
		
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", REQUIREMENT_DEFECTS_VIEW_TEMPLATE, null, velocityParams);
		log.debug("Generated Requirement Defects HTML ");
		return html;
	}
	
	/**
	 * Resolves the enum constant from the status string and returns the colour of its lozenge.
	 */
	public String getRunStatusColor(String status){
		return TestRunStatusEnum.getEnum(status).getLozenge().getColor();
	}
	
	/**
	 * Strips the first and last character, the brackets of a list's string form, and then removes
	 * all spaces. For example, "[BUG-1, BUG-2]" becomes "BUG-1,BUG-2". Null or blank input yields
	 * an empty string.
	 */
	public String getDefectKeys(String rawKeys){
		if(rawKeys != null && rawKeys.trim().length() > 0){
			return (rawKeys.substring(1, rawKeys.length()-1)).replaceAll(" ", "");
		}else{
			return "";
		}
	}
	
	/**
	 * Plan display beans come from TestPlanDisplayHelper. Ad hoc runs are fetched from tRunService
	 * by issue id, and the same run list feeds both the run lozenge HTML and the defect set.
	 */
	public String getTestCycleSummaryHtml(Issue issue, TestRunService tRunService, TestPlanMemberService tpMemberService, 
			I18nHelper i18n, HttpServletRequest request) throws InvalidDataException{
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		UserManager userManager = ComponentAccessor.getUserManager();
		TestPlanDisplayHelper tpDisplayHelper = new TestPlanDisplayHelper(tRunService, tpMemberService, userManager);
		List<TestPlanDisplayBean> testPlanBeans = tpDisplayHelper.getTestPlanPanelDisplayBeans(issue);
		List<TestRunOutputBean> tRunBeans = tRunService.getAdhocTestRuns(issue.getId());
		velocityParams.put("i18n", i18n);
		// Placing this helper in the context exposes getRunStatusColor and getDefectKeys to the
		// template.
		velocityParams.put("this", this);
		velocityParams.put("testPlans", testPlanBeans);
		// The adhocRuns value is null when the issue has no ad hoc runs.
		velocityParams.put("adhocRuns", getAdhocTestRunHtml(tRunBeans));
		velocityParams.put("adhocDefects", getAdhocDefects(tRunBeans));
		// The plan display length is fixed at 999 here rather than taken from a parameter.
		velocityParams.put("defaultPlanDisplayLength", 999);
		velocityParams.put("request", request);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", TEST_PLAN_SUMMARY_VIEW_TEMPLATE, null, velocityParams);
		log.debug("Generated Requirement Test Case's Plans Summary HTML ");
		return html;
	}
	
	/**
	 * Returns null rather than an empty string for a null or empty run list. Otherwise
	 * TestRunLozHelper renders the runs with its flag set to true.
	 */
	private String getAdhocTestRunHtml(List<TestRunOutputBean> tRunBeans){
		log.debug("Building Adhoc Runs html");
		if(tRunBeans !=  null && tRunBeans.size() >0){
		return new TestRunLozHelper(tRunBeans).getHtml(true);
		} else {
			return null;
		}
	}
	
	private Set<Issue> getAdhocDefects(List<TestRunOutputBean> tRunBeans){
		log.debug("Collecting Adhoc defects from test runs:"+tRunBeans);
		// A LinkedHashSet keeps a defect shared by several runs only once, in first-seen order. A
		// null or empty run list gives an empty set, never null.
		Set<Issue> adhocDefects = new LinkedHashSet<Issue>();
		if(tRunBeans != null && tRunBeans.size() >0){
			for (TestRunOutputBean tRunBean : tRunBeans) {
				adhocDefects.addAll((tRunBean.getDefects()));
			}
		}	
		return adhocDefects;
	}
}
