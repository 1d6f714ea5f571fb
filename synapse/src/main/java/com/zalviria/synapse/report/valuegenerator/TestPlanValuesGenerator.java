/*
 * Builds the option list for a report's test plan selector. getValues takes the project entity
 * from the params and asks getTestPlans for that project's issues of the configured test plan
 * type. It then maps each issue key to "KEY - summary", after a leading "select" entry.
 * getTestPlans runs the JQL search as the logged-in user. A parse or search failure is logged, and
 * the list returned is empty.
 */
package com.zalviria.synapse.report.valuegenerator;

import com.atlassian.configurable.ValuesGenerator;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.constant.SynapseIssueType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

public class TestPlanValuesGenerator implements ValuesGenerator<String> {

	private static final Logger log = Logger.getLogger(TestPlanValuesGenerator.class);

	private final JqlQueryParser jqlQueryParser;
	private final SearchService searchService;
	private final JiraAuthenticationContext authenticationContext;
	private final I18nHelper i18n;

	public TestPlanValuesGenerator(final JqlQueryParser jqlQueryParser,
			final SearchService searchService, final JiraAuthenticationContext authenticationContext,
			final I18nHelper i18n) {
		this.jqlQueryParser = jqlQueryParser;
		this.searchService = searchService;
		this.authenticationContext = authenticationContext;
		this.i18n = i18n;
	}

	@Override
	public Map<String, String> getValues(Map params) {
		log.debug("Received params:" + params);
		GenericValue projectGV = (GenericValue) params.get("project");
		// A LinkedHashMap keeps insertion order, so the select label stays first and the plans
		// keep the search's KEY DESC order.
		Map<String, String> testPlanValues = new LinkedHashMap<String, String>();
		testPlanValues.put("", i18n.getText("synapse.common.label.select"));
		// Reads the "key" attribute of the project entity passed under "project" and uses it as
		// the JQL project key.
		List<Issue> testPlanIssues = getTestPlans(projectGV.getString("key"));
		if (testPlanIssues != null) {
			for (Issue testPlan : testPlanIssues) {
				// For example, issue ABC-12 with summary "Smoke run" gives the entry ABC-12 ->
				// "ABC-12 - Smoke run".
				testPlanValues.put(testPlan.getKey(), testPlan.getKey() + " - " + testPlan.getSummary());
			}
		}
		return testPlanValues;
	}

	public List<Issue> getTestPlans(final String projectKey) {
		log.debug("Retrieving test plans for the project with key :" + projectKey);
		// This empty list is what callers get when parsing or searching throws, or when the search
		// returns null.
		List<Issue> allTestPlans = Collections.emptyList();
		try {
			// The issue type name is read from the application properties under the test plan key,
			// so the query follows whatever type name is configured there.
			Query query = jqlQueryParser.parseQuery("project='" + projectKey + "' AND type="
					+ ComponentAccessor.getApplicationProperties().getString(SynapseIssueType.TEST_PLAN.getKey())
					+ " ORDER BY KEY DESC");
			// The unlimited pager filter returns every matching issue in one result, not one page
			// of it.
			SearchResults results = searchService.search(authenticationContext.getLoggedInUser(), query,
					PagerFilter.getUnlimitedFilter());
			if (results != null) {
				allTestPlans = results.getIssues();
			}
		} catch (SearchException e) {
			log.error(e);
			log.debug(e.getMessage(), e);
		} catch (JqlParseException e) {
			log.error(e);
			log.debug(e.getMessage(), e);
		}
		log.debug("Returning test plans :" + allTestPlans);
		return allTestPlans;
	}
}
