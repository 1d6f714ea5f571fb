/*
 * Builds the Velocity context map for the test step panel of a test-case issue. It copies the
 * incoming context params, loads the case details through testStepService, then branches on the
 * run type. Manual cases get their steps turned into HTML by TestStepHelper.populateRenderingHtml;
 * other cases get automation steps and apps instead. Estimate and forecast text, config flags,
 * permission flags and request data are added last. If loading the details fails, the failure is
 * logged and the panel falls back to manual mode with no "testSteps" entry.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestParamService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestStepContextProvider extends AbstractJiraContextProvider {
	
	private static final Logger log = Logger.getLogger(TestStepContextProvider.class);
	private final TestStepService testStepService;
	private final PermissionUtil permissionUtil;
	private final SynapseConfig synapseConfig;
	private final RendererManager rendererManager;
	private final TestRunService testRunService;
	private final IssueManager issueManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final TestParamService testParamService;
	
	public TestStepContextProvider(SynapseConfig synapseConfig, TestStepService testStepService, PermissionUtil permissionUtil,
			RendererManager rendererManager, TestRunService testRunService, IssueManager issueManager, 
			JiraAuthenticationContext jiraAuthenticationContext, TestParamService testParamService) {
		this.testStepService = testStepService;
		this.permissionUtil = permissionUtil;
		this.synapseConfig = synapseConfig;
		this.rendererManager = rendererManager;
		this.testRunService = testRunService;
		this.issueManager = issueManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.testParamService = testParamService;
	}

	@Override
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		log.debug("Setting context for TestStep panel");
		// The panel's own keys go into a copy of the incoming params, which keeps every key the
		// caller supplied.
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		List<TestStepOutputBean> testSteps = new ArrayList<TestStepOutputBean>();
		
		TestCaseDetailsOutputBean tcDetailsBean = null;
		// The "issue" entry is taken to be the test case; its id and project are read further down
		// with no null check.
		Issue testCase = (Issue) jiraHelper.getContextParams().get("issue");
		
		// Both catch blocks only log, so any failure here leaves tcDetailsBean null and selects
		// the fallback branch below.
		try {
			tcDetailsBean = testStepService.getTestCaseDetails(testCase);
		} catch (InvalidDataException e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		
		ConfigMapOutputBean configMapBean = synapseConfig.getConfig("synapse.config.testdata");
		// The value is compared without regard to case, so "TRUE" also enables test data; a
		// missing config entry gives false.
		if (configMapBean != null && configMapBean.getValue().equalsIgnoreCase("true")) {
			contextMap.put("showTestData", true);
		} else {
			contextMap.put("showTestData", false);
		} 
		
		// With no details there is no type to inspect, so the panel defaults to the manual layout
		// and gets no steps.
		if (tcDetailsBean == null) {
			contextMap.put("manual", true);
		} else {
			contextMap.put("manual", TestRunTypeEnum.MANUAL.equals(tcDetailsBean.getType()));
			
			if (TestRunTypeEnum.MANUAL.equals(tcDetailsBean.getType())) {
				// populateRenderingHtml fills the HTML fields of these same step beans in place,
				// so it has to run before the list is exposed to the template.
				testSteps = tcDetailsBean.getTestSteps();
				TestStepHelper.populateRenderingHtml(testSteps, rendererManager, testCase, testParamService);
				contextMap.put("testSteps", testSteps);
			} else {
				contextMap.put("automationSteps", tcDetailsBean.getAutomationSteps());
				contextMap.put("automationApps", synapseConfig.getAutomationApps()); 
			}
			// The estimate is in minutes. A null estimate leaves the key out, and 0 is written as
			// "0m" directly rather than being passed to the prettifier.
			if(tcDetailsBean.getEstimate() != null) {
				if(tcDetailsBean.getEstimate() == 0) {
					contextMap.put("estimate", "0m");
				} else {
					contextMap.put("estimate", PluginUtil.convertMinuteToPrettifiedText(tcDetailsBean.getEstimate()));
				}
			}
			// Time Tracking
			try {
				// If either call throws InvalidDataException, the keys already put stay in the map
				// and the rest of the panel is still built.
				contextMap.put("deviationPercent", testRunService.calculateForecastPercentage(testCase.getId()));
				Long forecast = testStepService.getForecast(testCase.getId());
				// A null or non-positive forecast becomes an empty string, so the template always
				// finds the key once this point is reached.
				if(forecast != null && forecast > 0) {
				contextMap.put("forecast", PluginUtil.convertMinuteToPrettifiedText(forecast));
				} else {
					contextMap.put("forecast", "");
				}
			} catch (InvalidDataException e) {
				log.error(e.getMessage());
				log.debug(e.getMessage(), e);
			}
		}
		
		String contextPath = jiraHelper.getRequest().getContextPath();
		contextMap.put("contextPath", contextPath);
		contextMap.put("request", jiraHelper.getRequest());
		contextMap.put("readOnly", isReadOnly(testCase));
		contextMap.put("isTestCaseEditable", isTestCaseEditable(testCase));
		contextMap.put("synapseServletPath", jiraHelper.getRequest().getServletPath());
		// This checks the project-level MANAGE_TESTCASES permission, which is separate from the
		// issue edit permission behind readOnly.
		contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(testCase.getProjectObject(), SynapsePermission.MANAGE_TESTCASES));
		contextMap.put("ttEnabled", synapseConfig.isTimeTrackingEnabled());
		
		ConfigMapOutputBean legacyConfigMapBean = synapseConfig.getConfig("synapse.config.legacy.automation");
		// Unlike the test data flag, this needs the exact value "Y" (case-sensitive); a null bean
		// or null value gives false.
		contextMap.put("legacyAutomation", (legacyConfigMapBean != null && legacyConfigMapBean.getValue() != null && legacyConfigMapBean.getValue().equals("Y")));
		contextMap.put("projectKey", testCase.getProjectObject().getKey());
		contextMap.put("testCaseId", testCase.getId());
		
		return contextMap;
	}
	
	/**
	 * The panel is read-only when the license check fails or the user lacks edit permission on the
	 * issue; either one is enough.
	 */
	private boolean isReadOnly(Issue issue) {
		boolean isReadOnly = (!PluginUtil.hasValidLicense() 
				|| !permissionUtil.hasEditPermission(issue)); 
		return isReadOnly;
	}
	
	private boolean isTestCaseEditable(Issue issue) {
		// This uses the logged-in user from the authentication context, not the user argument
		// passed to getContextMap.
		return PluginUtil.isTestCaseEditable(issue, issueManager, jiraAuthenticationContext.getLoggedInUser());
	}
}
