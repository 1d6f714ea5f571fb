/*
 * Builds context for a panel on a bug issue. It finds the test runs recorded against the bug,
 * loads each run's test case and that case's linked requirements, and exposes the runs, a test
 * case to requirements map, the i18n helper and a TextUtils instance to the template.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestRunService;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestCasePanelForBugContextProvider extends AbstractJiraContextProvider {

	private static final Logger log = Logger.getLogger(TestCasePanelForBugContextProvider.class);

	private final TestRunService testRunService;
	private final TestCaseToRequirementLinkService tcrLinkService;
	private final I18nHelper i18n;

	public TestCasePanelForBugContextProvider(TestRunService testRunService,
			TestCaseToRequirementLinkService tcrLinkService, I18nHelper i18n) {
		this.testRunService = testRunService;
		this.tcrLinkService = tcrLinkService;
		this.i18n = i18n;
	}

	public Map<String, Object> getContextMap(ApplicationUser user,
			JiraHelper jiraHelper) {

		// The issue comes from the context params. If it is missing, issue.getId() below throws a
		// NullPointerException, which the InvalidDataException handler does not catch.
		Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
		log.debug("Issue in context : " + issue);

		Map<String, Object> contextMap = new HashMap<String, Object>(
				jiraHelper.getContextParams());
		contextMap.put("i18n", this.i18n);
		try {
			List<TestRunOutputBean> testrunBeans = testRunService
					.getTestRunsByBug(issue.getId());
			List<TestRunOutputBean> testRuns = new ArrayList<TestRunOutputBean>();
			// Insertion order follows the runs. Because it is keyed by test case, runs whose
			// loaded Issue objects are equal share one entry, while testRuns still holds every
			// run.
			Map<Issue, List<Issue>> testCaseToReqMap = new LinkedHashMap<Issue, List<Issue>>();
			if (testrunBeans != null && testrunBeans.size() > 0) {
				for (TestRunOutputBean testrunBean : testrunBeans) {
					Issue testCase = ComponentAccessor.getIssueManager().getIssueObject(
							testrunBean.getTestCaseId());
					testCaseToReqMap.put(testCase,
							this.tcrLinkService.getRequirements(testCase));
					testRuns.add(testrunBean);
				}
			}
			contextMap.put("testCaseToReqMap", testCaseToReqMap);
			contextMap.put("testRuns", testRuns);
			contextMap.put("textutils", new TextUtils());
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			contextMap.put("errorMessage", e.getMessage());
		}
		log.debug("Returning contextmap : " + contextMap);
		return contextMap;
	}

}
