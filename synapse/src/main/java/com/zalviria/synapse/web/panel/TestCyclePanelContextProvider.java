/*
 * Supplies context for the cycle panel on a test plan issue: read-only and permission flags, a
 * date-only formatter for the viewing user, the cycle count and the time-tracking flag. The
 * provider also puts itself into the map under "this", so the template can call its public helpers
 * for plan member counts, whether a cycle has test runs, and defect key formatting.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * TestCyclePanelContextProvider provides context information for cycle panel in test plan page.
 */
public class TestCyclePanelContextProvider extends AbstractJiraContextProvider {

	private static final Logger log = Logger.getLogger(TestCyclePanelContextProvider.class);
	private final TestCycleService testcycleService;
	private final TestPlanMemberService testplanMemberService;

	private final PermissionUtil permissionUtil;

	private final DateTimeFormatter dateTimeFormatter;

	private final IssueManager issueManager;

	private final SynapseConfig synapseConfig;

	public TestCyclePanelContextProvider(TestCycleService testcycleService,
										 TestPlanMemberService testplanMemberService, PermissionUtil permissionUtil,
										 DateTimeFormatter dateTimeFormatter, IssueManager issueManager,
										 SynapseConfig synapseConfig) {
		this.testcycleService = testcycleService;
		this.testplanMemberService = testplanMemberService;
		this.permissionUtil = permissionUtil;
		// Fixed at construction to date-only style; the viewer is applied per request.
		this.dateTimeFormatter = dateTimeFormatter.withStyle(DateTimeStyle.DATE);
		this.issueManager = issueManager;
		this.synapseConfig = synapseConfig;
	}

	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {

		// The test plan must be in the context params; a null issue throws in isReadOnly before
		// the try block and is not caught.
		Issue testPlan = (Issue) jiraHelper.getContextParams().get("issue");
		log.debug("Issue in context : " + testPlan);

		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		contextMap.put("this", this);
		contextMap.put("readOnly", isReadOnly(testPlan));
		contextMap.put("hasPermission",
				permissionUtil.hasSynapsePermission(testPlan.getProjectObject(),
						SynapsePermission.MANAGE_TESTPLANS));
		contextMap.put("dateTimeFormatter", dateTimeFormatter.forLoggedInUser());
		try {
			// If counting fails, cycleCount is set to the string "0" instead of the number the
			// service returns, so templates should not rely on its type.
			contextMap.put("cycleCount", testcycleService.getCyclesCount(testPlan.getId()));
		} catch (InvalidDataException e) {
			contextMap.put("cycleCount", "0");
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		contextMap.put("ttEnabled",this.synapseConfig.isTimeTrackingEnabled());
		log.debug("Returning contextmap : " + contextMap);
		return contextMap;
	}

	/**
	 * Any one condition makes the panel read-only: an invalid license, a resolved issue, or a user
	 * without edit permission on the issue.
	 */
	private boolean isReadOnly(Issue issue) {
		return !PluginUtil.hasValidLicense()
				|| (issue.getResolution() != null || !this.permissionUtil.hasEditPermission(issue));
	}

	/**
	 * Returns 0 after logging any exception, so 0 can mean either a plan with no members or a
	 * lookup that failed.
	 */
	public int getTestPlanMemberCount(Long tpId) {
		log.debug("Retrieving testplan member count for testplan with id :" + tpId);
		try {
			Issue testPlan = this.issueManager.getIssueObject(tpId);
			return this.testplanMemberService.getTestPlanMembersCount(testPlan);
		} catch (InvalidDataException e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(),e);
		} catch (Exception e){
			log.error(e.getMessage());
			log.debug(e.getMessage(),e);
		}
		return 0;
	}
	
	public boolean hasTestRuns(Integer cycleId){
		log.debug("Checking if there are Test Runs in Cycle:" + cycleId);
		return this.testcycleService.hasTestRuns(cycleId);
	}

	/**
	 * Strips the first and last characters, then removes every space. For example, "[ABC-1,
	 * ABC-2]" becomes "ABC-1,ABC-2", while null or blank input returns an empty string.
	 */
	public String getDefectKeys(String rawKeys) {
		if (rawKeys != null && rawKeys.trim().length() > 0) {
			return rawKeys.substring(1, rawKeys.length() - 1)
					.replaceAll(" ", "");
		}
		return "";
	}

}
