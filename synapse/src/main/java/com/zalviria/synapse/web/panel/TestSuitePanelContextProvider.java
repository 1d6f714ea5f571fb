/*
 * Builds the Velocity context for a panel shown on a test case issue. getContextMap copies Jira's
 * context params, then loads the suites that contain the issue and sets each suite's hierarchy
 * path from TestSuiteService. It also maps the id of each nested suite to that suite's root. An
 * InvalidDataException from the service is logged and becomes an error message rather than being
 * thrown. The errors list, the read-only flag and the MANAGE_TESTSUITES permission are added on
 * both paths.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestSuitePanelContextProvider extends AbstractJiraContextProvider {
	private static final Logger log = Logger.getLogger(TestSuitePanelContextProvider.class);
	private final TestSuiteService testSuiteService;
	private final PermissionUtil permissionUtil;
	public TestSuitePanelContextProvider(TestSuiteService testSuiteService, PermissionUtil permissionUtil) {
        this.testSuiteService = testSuiteService;
        this.permissionUtil = permissionUtil;
    }
	@SuppressWarnings("rawtypes")
	public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		// The issue is expected in the context params and is dereferenced without a null check
		// below.
		Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
		// The copy keeps every original context param in the returned map without changing Jira's
		// own map.
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		ErrorCollection errors = new SimpleErrorCollection();
							
		try {
			 List<TestSuiteOutputBean> tcSuites = testSuiteService.getTestSuitesInTestCase(issue.getId());
			 // The key is a member suite id and the value is its root suite. Suites that are their
			 // own root get no entry, so only nested suites appear.
			 Map<Integer,TestSuiteOutputBean> memberIdRootMap=new HashMap<Integer,TestSuiteOutputBean>();
	         for (TestSuiteOutputBean tcSuite : tcSuites) {
	             Integer rootSuiteId = testSuiteService.getRootTestSuiteForMemberSuite(tcSuite.getID()).getID();
	             tcSuite.setTestSuiteHierarchy(getTestSuiteHierarchy(tcSuite));
	             if (rootSuiteId != null && !rootSuiteId.equals(tcSuite.getID())) {
	                 TestSuiteOutputBean rootSuite =testSuiteService.getTestSuite(rootSuiteId);
	                 memberIdRootMap.put(tcSuite.getID(), rootSuite);
	             }
	         }
		
			contextMap.put("testSuites", tcSuites);
			contextMap.put("rootMap", memberIdRootMap);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(),e);
			log.error(e.getMessage());
			errors.addErrorMessage(e.getMessage());
		}
		// errors is always present and holds an empty list when nothing failed.
		contextMap.put("errors", errors.getErrorMessages());
		contextMap.put("readOnly", isReadOnly(issue));
		contextMap.put("hasPermission", permissionUtil.hasSynapsePermission( issue.getProjectObject(),
                    SynapsePermission.MANAGE_TESTSUITES));
		log.debug("Returning contextmap : " + contextMap);
		return contextMap;
	}
	private String getTestSuiteHierarchy(TestSuiteOutputBean tsuiteBean) throws InvalidDataException {

	    return testSuiteService.getRootPathName(tsuiteBean);
	}
	/**
	 * Read-only when there is no valid license or when the user cannot edit the issue.
	 */
	private boolean isReadOnly(Issue issue) {
		return !PluginUtil.hasValidLicense() || !permissionUtil.hasEditPermission(issue);
	}
}
