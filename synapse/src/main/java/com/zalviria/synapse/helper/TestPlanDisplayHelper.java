/*
 * Builds one display bean per test plan that a test case belongs to, for the test case panel.
 * Member plans are sorted with IssueComparator, reversed, and stored by issue key in a
 * LinkedHashMap, so the returned list keeps that reversed order. Each run of the case is then
 * attached to its plan's bean. Defects come from every run whose cycle is not Draft, and run
 * entries come only from cycles that are neither Draft nor Aborted. Runs whose cycle plan is not
 * among the member plans are ignored.
 */
package com.zalviria.synapse.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.util.UserManager;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanDisplayBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.util.comparator.IssueComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestPlanDisplayHelper {

	private static final Logger log = Logger
			.getLogger(TestPlanDisplayHelper.class);

	private final TestRunService tRunService;
	private final TestPlanMemberService tpMemberService;
	private final IssueManager issueManager;
	private final UserManager userManager;

	public TestPlanDisplayHelper(TestRunService tRunService,
			TestPlanMemberService tpMemberService, UserManager userManager) {
		this.tRunService = tRunService;
		this.tpMemberService = tpMemberService;
		this.issueManager = ComponentAccessor.getIssueManager();
		this.userManager = userManager;
	}

	/**
	 * An unknown id logs a warning and yields an immutable empty list instead of null.
	 */
	public List<TestPlanDisplayBean> getTestPlanPanelDisplayBeans(Long tcId) {
		Issue tcIssue = issueManager.getIssueObject(tcId);
		if (tcIssue != null) {
			return getTestPlanPanelDisplayBeans(tcIssue);
		}
		log.warn("Invalid Issue Id received for testcase :" + tcId);
		return Collections.emptyList();
	}

	/**
	 * When a service throws InvalidDataException this returns null rather than an empty list, so
	 * callers must check both cases.
	 */
	public List<TestPlanDisplayBean> getTestPlanPanelDisplayBeans(Issue tcIssue) {
		try {
			List<TestRunOutputBean> tRuns;
			tRuns = tRunService.getTestRuns(tcIssue.getId());

			Map<String, TestPlanDisplayBean> tpDisplayBeans = new LinkedHashMap<String, TestPlanDisplayBean>();

			List<Issue> testPlans = tpMemberService.getTestPlans(tcIssue
					.getId());
			if (testPlans != null && testPlans.size() > 0) {
				Collections.sort(testPlans, new IssueComparator());
				// The reversal makes the map's insertion order, and therefore the returned list,
				// the opposite of IssueComparator's order.
				Collections.reverse(testPlans);
				// Fill the Test Plans to Map
				for (Issue tpIssue : testPlans) {
					TestPlanDisplayBean tppDispBean = new TestPlanDisplayBean(
							tpIssue.getId());
					// Beans are keyed by issue key; two plans with the same key collapse into one,
					// with the later one replacing the earlier.
					tpDisplayBeans.put(tpIssue.getKey(), tppDispBean);
				}
			}
			if (tRuns != null && tRuns.size() > 0) {

				for (TestRunOutputBean tRun : tRuns) {
					TestCycleOutputBean tCycle = tRun.getCycle();
					// The status comparison is exact and case-sensitive: "draft" would not be
					// skipped.
					if (tCycle.getStatus().equals("Draft"))
						continue;
					// The cycle's plan is resolved to an issue only to get its key, because the
					// map is keyed by key rather than id.
					Issue tpIssue = issueManager
							.getIssueObject(tCycle.getTpId());
					if (tpIssue != null) {
						TestPlanDisplayBean tppDispBean = tpDisplayBeans
								.get(tpIssue.getKey());
						if (tppDispBean != null) {
							List<Issue> defects = tRun.getDefects();
							if (defects != null)
								tppDispBean.addDefects(defects);
							// Aborted runs still contribute their defects but add no run entry.
							if (!tCycle.getStatus().equals("Aborted")) {
								// RunInfo is an inner class, so each instance is created bound to
								// the bean it is added to.
								TestPlanDisplayBean.RunInfo runInfo = tppDispBean.new RunInfo(
										tRun);
								tppDispBean.addRun(runInfo);
							}
						}
					}
				}
			}
			return new ArrayList<TestPlanDisplayBean>(tpDisplayBeans.values());
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return null;
		}

	}
}
