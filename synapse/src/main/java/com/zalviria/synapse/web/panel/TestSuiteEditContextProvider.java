/*
 * Fills the context for the test suite edit panel from the request parameters testSuiteId and
 * projectKey. It loads the suite, adds localized tooltip texts, and looks up the issue type
 * configured as the test case type to expose its id, name and icon URL. The whole body sits in one
 * try block, so any exception is logged and the map is returned with only the keys set before the
 * failure.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;
import com.zalviria.synapse.web.action.TestSuiteAction;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestSuiteEditContextProvider extends AbstractJiraContextProvider {
	
	/**
	 * The logger is named after TestSuiteAction, so these messages appear under that class's log
	 * category.
	 */
	private final Logger log = Logger.getLogger(TestSuiteAction.class);
	private TestSuiteService testSuiteService;
	private SynapseConfig synapseConfig;
	private I18nHelper i18n;
	
	public TestSuiteEditContextProvider(TestSuiteService testSuiteService, SynapseConfig synapseConfig, I18nHelper i18n) {
		this.testSuiteService = testSuiteService;
		this.synapseConfig = synapseConfig;
		this.i18n = i18n;
	}

	@Override
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		 Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		 try {
			 HttpServletRequest request = jiraHelper.getRequest();
			 contextMap.put("request", request);
			 String testSuiteId = request.getParameter("testSuiteId");
			 String projectKey = request.getParameter("projectKey");
			 // A missing or non-numeric testSuiteId makes Integer.valueOf throw; the catch then
			 // returns only the copied params plus "request".
			 TestSuiteOutputBean testSuite = testSuiteService.getTestSuite(Integer.valueOf(testSuiteId));
			 String testSuiteName = testSuite.getName();
			 contextMap.put("testSuite", testSuite);
			 contextMap.put("testSuiteName", testSuiteName);
			 contextMap.put("projectKey", projectKey);
			 contextMap.put("contextPath", request.getContextPath());
			 
			 contextMap.put("addTestSuite", i18n.getText("synapse.test.suite.tooltip.add.ts"));
			 contextMap.put("addTestCase", i18n.getText("synapse.test.suite.tooltip.add.tc"));
			 contextMap.put("linkTestCase", i18n.getText("synapse.test.suite.tooltip.link.tc"));
			 contextMap.put("linkIssueType", getLinkIssueType());
			 // The configured test case type name is used twice: as the link name here and as the
			 // lookup key for the issue constant below.
			 contextMap.put("linkIssueName", synapseConfig.getPropertyValue(SynapseIssueType.TEST_CASE.getName()));
			 
			 IssueConstant testCaseIssueConstant  = ComponentAccessor.getConstantsManager().getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), synapseConfig.getPropertyValue(SynapseIssueType.TEST_CASE.getName()));
			 contextMap.put("testCaseTypeId", testCaseIssueConstant.getId());
			 contextMap.put("testCaseTypeName", testCaseIssueConstant.getName());
			 
				String contextPath = request.getContextPath();
				String iconUrl = "";
				// A non-blank context path is prefixed to the icon URL. For example, "/jira" plus
				// "/images/tc.png" gives "/jira/images/tc.png"; a blank context path leaves the
				// icon URL unchanged.
				if (StringUtils.isBlank(contextPath))
					iconUrl = testCaseIssueConstant.getIconUrl();
				else
					iconUrl = contextPath + testCaseIssueConstant.getIconUrl();

			 contextMap.put("testCaseIconUrl", iconUrl);
			
		} catch (Exception exception) {
			log.debug(exception.getMessage(), exception);
			log.error(exception.getMessage());
		}
		 
		 return contextMap;
	}
	
	private String getLinkIssueType() {
		// The literal "Test Case" is passed to PluginUtil together with the config to obtain the
		// localized issue type names.
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Test Case");
	}

}
