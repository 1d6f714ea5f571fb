/*
 * Turns Synapse test-plan, test-cycle and test-run data into the lists and chart series that
 * dashboard gadgets show. The plan and run managers supply the raw records, the issue manager
 * resolves the test-plan issue behind each cycle, and the permission checks at the end filter what
 * the logged-in user may see. The burndown method builds one day-by-day series of remaining runs
 * and an optional ideal series. Its range starts at the cycle start and runs to the planned end,
 * or to now when no end is set.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.ChartJSDataSet;
import com.zalviria.synapse.bean.ExecutionBurndownData;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanGadgetBean;
import com.zalviria.synapse.bean.TestRunHistoryOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.service.GadgetService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultGadgetService implements GadgetService {
	private static final Logger log = Logger.getLogger(DefaultGadgetService.class);

	private final TestPlanManager testPlanManager;
	private final TestRunManager testRunManager;
	private final I18nHelper i18n;
	private final IssueManager issueManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final PermissionUtil permissionUtil;

	/**
	 * The i18n helper is used only to build the messages of the exceptions the burndown method
	 * throws.
	 */
	public DefaultGadgetService(TestPlanManager testPlanManager, TestRunManager testRunManager, IssueManager issueManager, I18nHelper i18n,
									JiraAuthenticationContext jiraAuthenticationContext,
									PermissionUtil permissionUtil) {
		this.testPlanManager = testPlanManager;
		this.testRunManager = testRunManager;
		this.issueManager = issueManager;
		this.i18n = i18n;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.permissionUtil = permissionUtil;
	}

	/**
	 * Maps each plan issue to a bean holding just its key and summary, in the order the manager
	 * returns them. The result is empty when the project has no plans.
	 */
	@Override
	public List<TestPlanGadgetBean> getTestPlans(String projectKey) {
		log.info("Fetching Test Plan beans for Gadget");

		List<TestPlanGadgetBean> testPlanBeans = new ArrayList<TestPlanGadgetBean>();
		List<Issue> allTestPlans = testPlanManager.getTestPlans(projectKey);

		for (Issue issue : allTestPlans) {
			TestPlanGadgetBean gadgetBean = new TestPlanGadgetBean();
			gadgetBean.setPlanKey(issue.getKey());
			gadgetBean.setPlanSummary(issue.getSummary());
			testPlanBeans.add(gadgetBean);
		}
		return testPlanBeans;
	}

	/** 
     * {@inheritDoc}
     */
	@Override
	public ExecutionBurndownData getTestCaseBurndownData(Integer cycleId, Integer idealTcExec) throws InvalidDataException {
		// A missing cycle and a cycle without a start time are both reported as
		// InvalidDataException, not as an empty chart.
		log.info("Retrieving testcase burndown data for the test cycle with id:" + cycleId);

		TestCycleOutputBean testCycle = testPlanManager.getCycle(cycleId);
		if (testCycle != null) {
			Timestamp startTime = testCycle.getStartTime();
			Timestamp endTime = testCycle.getPlannedEndTime();
			log.debug("startTime : " + startTime);
			log.debug("endTime : " + endTime);
			if (startTime != null) {
				if (endTime == null) {
					// A cycle with no planned end is charted up to today.
					endTime = new Timestamp(System.currentTimeMillis());
				}
				List<TestRunOutputBean> allTRuns = testRunManager.getTestRunsOfCycle(cycleId);
				List<TestRunOutputBean> tRuns = new ArrayList<TestRunOutputBean>();
				// Runs marked NOT_APPLICABLE are left out, so they count neither in the starting
				// total nor in the burndown.
				if (allTRuns != null && allTRuns.size() > 0) {
					for (TestRunOutputBean tRun : allTRuns) {
						if (!tRun.getStatus().equals(TestRunStatusEnum.NOT_APPLICABLE.getName())) {
							tRuns.add(tRun);
						}
					}
				}

				int totalTestCasesInCycle = tRuns.size();
				Calendar cal = Calendar.getInstance();
				cal.setTime(startTime);
				Calendar endCal = Calendar.getInstance();
				endCal.setTime(endTime);
				// Moving the end to the last millisecond of its day keeps the end day itself
				// inside the loop below.
				endCal.set(Calendar.HOUR_OF_DAY, 23);
				endCal.set(Calendar.MINUTE, 59);
				endCal.set(Calendar.SECOND, 59);
				endCal.set(Calendar.MILLISECOND, 999);

				LinkedHashMap<String, Integer> burndownDataMap = new LinkedHashMap<String, Integer>();
				LinkedHashMap<String, Integer> idealBurndownDataMap = new LinkedHashMap<String, Integer>();
				List<String> orderedKeys = new ArrayList<String>();

				// Days are keyed by this yyyy-MM-dd text, so history entries match a day by
				// calendar date only, whatever their time of day.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

				int totalRuns = tRuns.size();
				// Each day starts with the full run count and is lowered later from the history;
				// orderedKeys keeps the day order needed for the lookup by index.
				while (cal.getTimeInMillis() < endCal.getTimeInMillis()) {
					String formattedDate = formatter.format(cal.getTime());
					orderedKeys.add(formattedDate);
					burndownDataMap.put(formattedDate, totalTestCasesInCycle);

					if (idealTcExec != null) {
						// The ideal line drops by idealTcExec per day and shows 0 once the
						// remainder goes negative. For example, with 10 runs and 4 per day it
						// reads 10, 6, 2, 0, 0. With no idealTcExec the ideal series stays empty.
						if(totalRuns < 0) {
							idealBurndownDataMap.put(formattedDate, 0);
						} else {
							idealBurndownDataMap.put(formattedDate, totalRuns);
						}
						totalRuns = totalRuns - idealTcExec;
					}
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}

				for (TestRunOutputBean tRun : tRuns) {
					List<TestRunHistoryOutputBean> tRunHistory = testRunManager.getTestRunHistory(tRun.getID());
					// Every run is treated as untested before its first recorded status change.
					// prevStatus carries over between history entries in the order the manager
					// returns them.
					String prevStatus = TestRunStatusEnum.NOT_TESTED.getName();

					if (tRunHistory != null) {
						for (TestRunHistoryOutputBean tRunHistoryItem : tRunHistory) {
							// Only status changes affect the count; other activity types are
							// skipped.
							if ("Status".equals(tRunHistoryItem.getActivityType())) {
								String executionTime = formatter.format(tRunHistoryItem.getExecutionTime());
								boolean burnt = false;
								boolean negBurnt = false;

								// A run burns when it moves from NOT_TESTED or NOT_APPLICABLE to
								// PASSED, FAILED or BLOCKED. It is restored when it goes back to
								// NOT_TESTED or NOT_APPLICABLE. A change between two executed statuses leaves the
								// count unchanged.
								if (TestRunStatusEnum.PASSED.getName().equals(tRunHistoryItem.getActivity())
										|| TestRunStatusEnum.FAILED.getName().equals(tRunHistoryItem.getActivity())
										|| TestRunStatusEnum.BLOCKED.getName().equals(tRunHistoryItem.getActivity())) {

									if (TestRunStatusEnum.NOT_TESTED.getName().equals(prevStatus) || TestRunStatusEnum.NOT_APPLICABLE.getName().equals(prevStatus)) {
										burnt = true;
									}
								} else if (TestRunStatusEnum.NOT_TESTED.getName().equals(tRunHistoryItem.getActivity())
										|| TestRunStatusEnum.NOT_APPLICABLE.getName().equals(tRunHistoryItem.getActivity())) {
									if (TestRunStatusEnum.PASSED.getName().equals(prevStatus) || TestRunStatusEnum.FAILED.getName().equals(prevStatus)
											|| TestRunStatusEnum.BLOCKED.getName().equals(prevStatus)) {
										negBurnt = true;
									}
								}
								// Recorded even when nothing burns, so the next entry compares
								// against the latest status.
								prevStatus = tRunHistoryItem.getActivity();

								// Apply the change to the execution day and every later day
								int startIndex = orderedKeys.indexOf(executionTime);
								// A change dated outside the charted range is ignored. Otherwise
								// it shifts that day and all later days. For example, a run passed
								// on day 2 of 5 lowers days 2 to 5 by one.
								if (startIndex != -1) {
									for (int i = startIndex; i < orderedKeys.size(); i++) {
										Integer value = burndownDataMap.get(orderedKeys.get(i));
										Integer idealValue = idealBurndownDataMap.get(orderedKeys.get(i));
										if (burnt) {
											value = value - 1;
										}
										if (negBurnt) {
											value = value + 1;
										}
										burndownDataMap.put(orderedKeys.get(i), value);
									}
								}
							}
						}
					}
				}
				log.debug("Arrived burndown data map : " + burndownDataMap);
				log.debug("Arrived ideal burndown data map : " + idealBurndownDataMap);

				ExecutionBurndownData chartData = new ExecutionBurndownData();
				// The chart opens with a point at the start date carrying the full count, before
				// the daily values.
				chartData.addDataSet(new ChartJSDataSet(formatter.format(startTime), String.valueOf(totalTestCasesInCycle)));
				for (String date : burndownDataMap.keySet()) {
					Integer tcCount = burndownDataMap.get(date);
					chartData.addDataSet(new ChartJSDataSet(date, tcCount.toString()));
				}
				for (String date : idealBurndownDataMap.keySet()) {
					Integer idealTCCount = idealBurndownDataMap.get(date);
					chartData.addIdealDataSet(new ChartJSDataSet(date, idealTCCount.toString()));
				}
				return chartData;
			} else {
				log.debug("Test cycle not yet started, burndown not applicable");
				// A cycle reaching here has no start time, so the message reports its current
				// status.
				throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.invalid.cyclestatus.burndown", testCycle.getStatus()));
			}
		} else {
			log.debug("No test cycle found for id received :" + cycleId);
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.invalid.cycleid", cycleId));
		}
	}

	/**
	 * Keeps only runs whose test-plan issue exists and is unresolved, whose cycle is "Active", and
	 * which the user may browse and view. The user comes from ComponentAccessor's authentication
	 * context rather than the injected one.
	 */
	@Override
	public List<TestRunOutputBean> getMyOpenRuns() {
		List<TestRunOutputBean> openRuns = new ArrayList<TestRunOutputBean>();
		log.debug("Retrieving my Open Test Runs");
		List<TestRunOutputBean> testRuns = testRunManager.getMyOpenRuns(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
		for(TestRunOutputBean tRun : testRuns) {
			TestCycleOutputBean cycle = tRun.getCycle();
			Issue tpIssue = issueManager.getIssueObject(cycle.getTpId());
			// The checks short-circuit from left to right, so the permission lookups run only for
			// existing, unresolved plans in active cycles.
			if(tpIssue != null && tpIssue.getResolution() == null && cycle.getStatus().equals("Active") && hasSynapseBrowsePermission(tpIssue.getProjectObject()) && hasViewPermission(tpIssue)) {
				openRuns.add(tRun);
			}
		}
		return openRuns;
	}

	/**
	 * Returns false for a null project. The user is fetched only for logging; the decision is left
	 * to PermissionUtil with the BROWSE_SYNAPSE_PANELS permission.
	 */
	public boolean hasSynapseBrowsePermission(Project project) {
		if(project != null) {
			ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
			log.debug("Evaluating browse permission for project for the user '"+user+"'");
			boolean hasPermission = permissionUtil.hasSynapsePermission(project, SynapsePermission.BROWSE_SYNAPSE_PANELS);
			log.debug("Has synapse permission? "+hasPermission);
			return hasPermission;
		}
		else return false;
	}

	/**
	 * Returns false for a null issue; otherwise the result is PermissionUtil's view check on that
	 * issue.
	 */
	public boolean hasViewPermission(Issue issue) {
		if(issue != null) {
			ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
			log.debug("Evaluating browse permission for project for the user '"+user+"'");
			boolean hasPermission = permissionUtil.hasViewPermission(issue);
			log.debug("HasViewPermission? "+hasPermission);
			return hasPermission;
		}
		else return false;
	}
}
