/*
 * Abstract base for strategies that turn a StrategyParam into a StrategyResult. It gives
 * subclasses helpers to fetch a project's test plan issues with a JQL search, and to pick the
 * newest plan by creation time or the newest test cycle by start time. The fetch returns null for
 * a null user or project or a failed search. The two pickers return null for null or empty input.
 */
package com.zalviria.synapse.service;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.StrategyParam;
import com.zalviria.synapse.bean.StrategyResult;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.exception.SynapseException;
import com.zalviria.synapse.util.PluginUtil;

import java.util.List;

public abstract class Strategy {
	
	public abstract StrategyResult execute(StrategyParam composite) throws SynapseException;
	
	protected List<Issue> getAllTestPlans(ApplicationUser user, Project project, 
			SynapseConfig synapseConfig, SearchService searchService) throws InvalidDataException {
		if (user != null && project != null)  {
			// If no localized "Test Plan" type names resolve, the type clause is skipped and the
			// query matches every issue in the project.
			String[] issueType = PluginUtil.getLocalizedIssueTypeNamesAsArray(synapseConfig, "Test Plan");

			JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
			// and() is appended only together with the type clause, so the project clause is never
			// preceded by a dangling conjunction.
			if(issueType != null && issueType.length > 0)
				jqlClauseBuilder.issueType(issueType).and();

			JqlClauseBuilder jQueryBuilder = jqlClauseBuilder.project(project.getKey());
			Query query = jQueryBuilder.buildQuery(); JqlQueryBuilder.newBuilder();
			PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();

			SearchResults searchResults = null;
			try {
				// A SearchException is printed and swallowed, so callers receive null rather than
				// an exception. The unlimited filter returns all matches.
				searchResults = searchService.search(user, query, pagerFilter);
			} catch (SearchException e) {
				e.printStackTrace();
			}
			return searchResults != null ? searchResults.getIssues() : null;
		}
		return null;
	}
	
	protected Issue getLatestTestPlan(List<Issue> testPlans) {
		Issue latestPlan = null;
		if (testPlans != null && !testPlans.isEmpty()) {
			latestPlan = testPlans.get(0); 
			for (Issue plan : testPlans) {
				// Uses a strict before() comparison, so ties keep the earlier list entry. For
				// creation times 1, 3, 3, the plan at index 1 is returned.
				if (latestPlan.getCreated().before(plan.getCreated())) {
					latestPlan = plan;
				}
			}
		}
		return latestPlan;
	}
	
	protected TestCycleOutputBean getLatestCycle(List<TestCycleOutputBean> cycles) {
		TestCycleOutputBean latestCycle = null;
		if (cycles != null && !cycles.isEmpty()) {
			latestCycle = cycles.get(0);
			for (TestCycleOutputBean cycle : cycles) {
				// Start times are compared only when both are set; otherwise the current cycle
				// replaces the latest. For start times 5, null, 3, the null cycle replaces 5 and
				// is then replaced by 3, so the cycle with 3 is returned.
				if ((latestCycle.getStartTime() != null) && (cycle.getStartTime() != null)) {
					if (latestCycle.getStartTime().before(cycle.getStartTime())) {
						latestCycle = cycle;
					}
				} else {
					// if the start time is not set, always consider the new cycle as latest
					latestCycle = cycle;
				}
			}
		}
		
		return latestCycle;
	}

}
