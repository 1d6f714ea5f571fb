package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.zalviria.synapse.ao.AutoBuildDetail;
import com.zalviria.synapse.ao.AutomationApp;
import com.zalviria.synapse.ao.TestCycle;
import com.zalviria.synapse.ao.TestPlanMember;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.ao.TestRunBug;
import com.zalviria.synapse.ao.TestRunHistory;
import com.zalviria.synapse.ao.TestRunStep;
import com.zalviria.synapse.bean.AutomationBuildDetailInputBean;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.CycleCloneOptions;
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunHistoryOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.enums.AutomationRunStepEnum;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.manager.SequenceManager;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.util.PluginUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

/**
 * Manages test plan members (the test cases of a plan, each with an optional tester), the cycles
 * of a plan with their automation build details, and the plan-level lookups over runs, bugs and
 * run history. Ad hoc cycles carry TP_ID -1. Unknown ids log and give null, false or an empty
 * list.
 */
public class DefaultTestPlanManager implements TestPlanManager {

	private static final Logger log = Logger.getLogger(DefaultTestPlanManager.class);

	private static final Long ADHOC_PLAN_ID = -1L;

	private final ActiveObjects activeObjects;
	private final SequenceManager sequenceManager;
	private final TestRunManager testRunManager;
	private final SynapseConfig synapseConfig;
	private final SearchService searchService;

	public DefaultTestPlanManager(ActiveObjects activeObjects, SequenceManager sequenceManager,
			TestRunManager testRunManager, SynapseConfig synapseConfig, SearchService searchService) {
		this.activeObjects = activeObjects;
		this.sequenceManager = sequenceManager;
		this.testRunManager = testRunManager;
		this.synapseConfig = synapseConfig;
		this.searchService = searchService;
	}

	// ---------------------------------------------------------------- test plan members

	/**
	 * Returns null when the test case is already a member of the plan. A new member goes to the
	 * bottom of the plan and has no tester.
	 */
	@Override
	public TestPlanMemberOutputBean addTestPlanMember(Long testPlanId, Long testCaseId) {
		log.debug("Adding testcase :" + testCaseId + " as member of testplan :" + testPlanId);
		if (getTestPlanMemberEntity(testPlanId, testCaseId) != null) {
			log.debug("Membership already exists, skipping..");
			return null;
		}
		TestPlanMember member = activeObjects.create(TestPlanMember.class, new DBParam("TP_ID", testPlanId),
				new DBParam("TC_ID", testCaseId),
				new DBParam("SEQUENCE", sequenceManager.getNextSequence(TestPlanMember.class, new DBParam("TP_ID", testPlanId))),
				new DBParam("SEQ_BALANCER", 1));
		log.debug("Record successfully created!");
		return new TestPlanMemberOutputBean(member);
	}

	@Override
	public void removeTestPlanMember(Integer memberId) {
		log.debug("Removing testplan member with id :" + memberId);
		TestPlanMember member = getTestPlanMemberEntity(memberId);
		if (member != null) {
			activeObjects.delete(member);
			log.debug("Record successfully deleted!");
		} else {
			log.debug("No testplan member found with id :" + memberId);
		}
	}

	/**
	 * The second id is the member's test case.
	 */
	@Override
	public void removeTestPlanMember(Long testPlanId, Long testCaseId) {
		log.debug("Removing testcase :" + testCaseId + " from testplan :" + testPlanId);
		TestPlanMember[] members = activeObjects.find(TestPlanMember.class,
				Query.select().where("TP_ID = ? AND TC_ID = ?", testPlanId, testCaseId));
		if (members != null && members.length > 0) {
			activeObjects.delete(members);
			log.debug("Record successfully deleted!");
		} else {
			log.debug("No membership found!");
		}
	}

	/**
	 * A null assignee clears the tester. An id that resolves to no user is stored with no name.
	 */
	@Override
	public void assignTestPlanMember(Integer memberId, Long assigneeId) {
		log.debug("Assigning testplan member :" + memberId + " to tester :" + assigneeId);
		TestPlanMember member = getTestPlanMemberEntity(memberId);
		if (member != null) {
			String testerName = null;
			if (assigneeId != null) {
				Optional<ApplicationUser> optUser = ComponentAccessor.getUserManager().getUserById(assigneeId);
				if (optUser != null && optUser.isPresent()) {
					testerName = optUser.get().getUsername();
				}
			}
			member.setTesterId(assigneeId);
			member.setTesterName(testerName);
			member.save();
			log.debug("Assigned!");
		} else {
			log.debug("No testplan member found with id :" + memberId);
		}
	}

	/**
	 * Distinct plan ids, in the order the memberships were made.
	 */
	@Override
	public List<Long> getTestPlansByTester(Long testerId) {
		log.debug("Retrieving testplans having tester :" + testerId);
		TestPlanMember[] members = activeObjects.find(TestPlanMember.class,
				Query.select().where("TESTER_ID = ?", testerId).order("ID ASC"));
		return getDistinctPlanIds(members);
	}

	@Override
	public List<TestPlanMemberOutputBean> getTestPlanMembers(Issue testPlanIssue) {
		return getTestPlanMembers(testPlanIssue, 0, 0);
	}

	/**
	 * startRecord is an offset. A recordsLimit of 0 means no paging. Members come in SEQUENCE
	 * order.
	 */
	@Override
	public List<TestPlanMemberOutputBean> getTestPlanMembers(Issue testPlanIssue, int startRecord, int recordsLimit) {
		List<TestPlanMemberOutputBean> memberBeans = new ArrayList<TestPlanMemberOutputBean>();
		for (TestPlanMember member : getTestPlanMemberEntities(testPlanIssue, startRecord, recordsLimit)) {
			memberBeans.add(new TestPlanMemberOutputBean(member));
		}
		return memberBeans;
	}

	@Override
	public List<Integer> getTestPlanMemberIds(Issue testPlanIssue, int startRecord, int recordsLimit) {
		List<Integer> memberIds = new ArrayList<Integer>();
		for (TestPlanMember member : getTestPlanMemberEntities(testPlanIssue, startRecord, recordsLimit)) {
			memberIds.add(member.getID());
		}
		return memberIds;
	}

	private TestPlanMember[] getTestPlanMemberEntities(Issue testPlanIssue, int startRecord, int recordsLimit) {
		if (testPlanIssue == null) {
			log.debug("Testplan issue received NULL!");
			return new TestPlanMember[0];
		}
		log.debug("Retrieving testplan members for testplan :" + testPlanIssue.getId());
		Query query = Query.select().where("TP_ID = ?", testPlanIssue.getId()).order("SEQUENCE ASC");
		if (recordsLimit > 0) {
			query = query.offset(Math.max(startRecord, 0)).limit(recordsLimit);
		}
		TestPlanMember[] members = activeObjects.find(TestPlanMember.class, query);
		return members != null ? members : new TestPlanMember[0];
	}

	@Override
	public int getTestPlanMembersCount(Issue testPlanIssue) {
		if (testPlanIssue == null) {
			return 0;
		}
		return activeObjects.count(TestPlanMember.class, Query.select().where("TP_ID = ?", testPlanIssue.getId()));
	}

	@Override
	public TestPlanMemberOutputBean getTestPlanMember(Integer memberId) {
		TestPlanMember member = getTestPlanMemberEntity(memberId);
		return member != null ? new TestPlanMemberOutputBean(member) : null;
	}

	/**
	 * The second id is the member's test case. Of several matches the lowest SEQUENCE wins.
	 */
	@Override
	public TestPlanMemberOutputBean getTestPlanMember(Long testPlanId, Long testCaseId) {
		TestPlanMember member = getTestPlanMemberEntity(testPlanId, testCaseId);
		return member != null ? new TestPlanMemberOutputBean(member) : null;
	}

	/**
	 * Places the member right after afterId, or at the top when afterId is null.
	 */
	@Override
	public void reorderTestPlanMember(Integer memberId, Integer afterId) {
		log.debug("Reorder testplan member:" + memberId + " with reference to member:" + afterId);
		TestPlanMember member = getTestPlanMemberEntity(memberId);
		if (member != null) {
			sequenceManager.updateSequence(TestPlanMember.class, new DBParam("TP_ID", member.getTpId()), memberId, afterId);
			log.debug("Reordering successfully done!");
		} else {
			log.debug("No testplan member found with id:" + memberId);
		}
	}

	/**
	 * Adds each test case as a member of the (cloned) test plan given first. Testers are not
	 * carried over.
	 */
	@Override
	public void cloneTestPlanMembers(Issue testPlanIssue, List<Issue> testCases) {
		if (testPlanIssue == null || testCases == null) {
			return;
		}
		log.debug("Adding " + testCases.size() + " testcases as members of testplan :" + testPlanIssue.getKey());
		for (Issue testCase : testCases) {
			if (testCase != null) {
				addTestPlanMember(testPlanIssue.getId(), testCase.getId());
			}
		}
	}

	@Override
	public boolean isValidTestPlanMember(Integer memberId) {
		return getTestPlanMemberEntity(memberId) != null;
	}

	private TestPlanMember getTestPlanMemberEntity(Integer memberId) {
		if (memberId == null) {
			return null;
		}
		return activeObjects.get(TestPlanMember.class, memberId);
	}

	private TestPlanMember getTestPlanMemberEntity(Long testPlanId, Long testCaseId) {
		TestPlanMember[] members = activeObjects.find(TestPlanMember.class,
				Query.select().where("TP_ID = ? AND TC_ID = ?", testPlanId, testCaseId).order("SEQUENCE ASC"));
		if (members != null && members.length > 0) {
			return members[0];
		}
		return null;
	}

	private List<Long> getDistinctPlanIds(TestPlanMember[] members) {
		Set<Long> planIds = new LinkedHashSet<Long>();
		if (members != null) {
			for (TestPlanMember member : members) {
				planIds.add(member.getTpId());
			}
		}
		return new ArrayList<Long>(planIds);
	}

	// ---------------------------------------------------------------- test cycles

	/**
	 * A new cycle starts as Draft.
	 */
	@Override
	public TestCycleOutputBean addCycle(Long testPlanId, String name, String environment, String build, Date plannedStartDate,
			Date plannedEndDate) {
		log.debug("Creating cycle '" + name + "' for testplan :" + testPlanId);
		TestCycle cycle = activeObjects.create(TestCycle.class, new DBParam("TP_ID", testPlanId), new DBParam("NAME", name),
				new DBParam("STATUS", "Draft"), new DBParam("ENVIRONMENT", environment), new DBParam("BUILD", build),
				new DBParam("PLANNED_START_TIME", toTimestamp(plannedStartDate)),
				new DBParam("PLANNED_END_TIME", toTimestamp(plannedEndDate)));
		log.debug("Cycle created with id :" + cycle.getID());
		return new TestCycleOutputBean(cycle);
	}

	/**
	 * Start and end time of the bean are the planned dates; null clears them.
	 */
	@Override
	public TestCycleOutputBean editCycle(TestCycleInputBean cycleBean) {
		log.debug("Editing cycle :" + cycleBean.getId() + " with " + cycleBean);
		TestCycle cycle = getCycleEntity(cycleBean.getId());
		if (cycle == null) {
			log.debug("No cycle found with id :" + cycleBean.getId());
			return null;
		}
		cycle.setName(cycleBean.getName());
		cycle.setEnvironment(cycleBean.getEnvironment());
		cycle.setBuild(cycleBean.getBuild());
		cycle.setPlannedStartTime(cycleBean.getStartTime());
		cycle.setPlannedEndTime(cycleBean.getEndTime());
		cycle.save();
		log.debug("Record successfully updated!");
		return new TestCycleOutputBean(cycle);
	}

	@Override
	public void deleteCycleAutomationDetail(Integer buildDetailId) {
		log.debug("Deleting automation build detail :" + buildDetailId);
		AutoBuildDetail buildDetail = getAutoBuildDetailEntity(buildDetailId);
		if (buildDetail != null) {
			activeObjects.delete(buildDetail);
			log.debug("Record successfully deleted!");
		} else {
			log.debug("No automation build detail found with id :" + buildDetailId);
		}
	}

	/**
	 * Updates the build detail named by autoBuildDetailId; fields left null in the bean are kept.
	 * Returns the detail's cycle, or null when the detail does not exist.
	 */
	@Override
	public TestCycleOutputBean editCycleAutomationDetail(TestCycleInputBean cycleBean) {
		log.debug("Editing automation build detail :" + cycleBean.getAutoBuildDetailId() + " of cycle :" + cycleBean.getId());
		AutoBuildDetail buildDetail = getAutoBuildDetailEntity(cycleBean.getAutoBuildDetailId());
		if (buildDetail == null) {
			log.debug("No automation build detail found with id :" + cycleBean.getAutoBuildDetailId());
			return null;
		}
		if (cycleBean.getApplicationId() != null) {
			AutomationApp app = activeObjects.get(AutomationApp.class, cycleBean.getApplicationId());
			if (app != null) {
				buildDetail.setAutomationApp(app);
			}
		}
		if (cycleBean.getTriggerKey() != null) {
			buildDetail.setTriggerKey(cycleBean.getTriggerKey());
		}
		if (cycleBean.getTestType() != null) {
			buildDetail.setTestType(cycleBean.getTestType());
		}
		if (cycleBean.getCallBackUrl() != null) {
			buildDetail.setCallbackUrl(cycleBean.getCallBackUrl());
		}
		if (cycleBean.getExecutionStatus() != null) {
			buildDetail.setExecutionState(cycleBean.getExecutionStatus());
		}
		if (cycleBean.getAutomationTestingStatus() != null) {
			buildDetail.setAutoStatus(cycleBean.getAutomationTestingStatus());
		}
		if (cycleBean.getExecutorId() != null) {
			buildDetail.setExecutorId(cycleBean.getExecutorId());
		}
		buildDetail.save();
		log.debug("Record successfully updated!");
		return new TestCycleOutputBean(buildDetail.getTestCycle());
	}

	/**
	 * Links the cycle (bean id) to a build of the automation app. Returns null when the cycle or
	 * the app does not exist.
	 */
	@Override
	public TestCycleOutputBean createCycleAutomationDetail(TestCycleInputBean cycleBean) {
		log.debug("Creating automation build detail for cycle :" + cycleBean.getId() + " and app :" + cycleBean.getApplicationId());
		TestCycle cycle = getCycleEntity(cycleBean.getId());
		AutomationApp app = cycleBean.getApplicationId() != null
				? activeObjects.get(AutomationApp.class, cycleBean.getApplicationId()) : null;
		if (cycle == null || app == null) {
			log.debug("Invalid cycle or automation app received!");
			return null;
		}
		List<DBParam> params = new ArrayList<DBParam>();
		params.add(new DBParam("AUTOMATION_APP_ID", app.getID()));
		params.add(new DBParam("TEST_CYCLE_ID", cycle.getID()));
		params.add(new DBParam("TEST_TYPE", cycleBean.getTestType()));
		params.add(new DBParam("TRIGGER_KEY", cycleBean.getTriggerKey()));
		params.add(new DBParam("CALLBACK_URL", cycleBean.getCallBackUrl()));
		params.add(new DBParam("EXECUTOR_ID", cycleBean.getExecutorId()));
		if (cycleBean.getExecutionStatus() != null) {
			params.add(new DBParam("EXECUTION_STATE", cycleBean.getExecutionStatus()));
		}
		if (cycleBean.getAutomationTestingStatus() != null) {
			params.add(new DBParam("AUTO_STATUS", cycleBean.getAutomationTestingStatus()));
		}
		AutoBuildDetail buildDetail = activeObjects.create(AutoBuildDetail.class, params.toArray(new DBParam[params.size()]));
		log.debug("Automation build detail created with id :" + buildDetail.getID());
		return new TestCycleOutputBean(cycle);
	}

	/**
	 * Build details whose execution state is RUNNING, for apps of the given type, oldest first.
	 */
	@Override
	public List<AutomationBuildDetailOutputBean> getRunningCycleAutomationDetail(String appType) {
		log.debug("Retrieving running automation build details:" + appType);
		Query query = Query.select().join(AutomationApp.class, "AUTOMATION_APP_ID = APP.ID")
				.alias(AutomationApp.class, "APP")
				.where("APP.APP_TYPE = ? AND EXECUTION_STATE = ?", appType, AutomationRunStepEnum.RUNNING.getValue())
				.order("ID ASC");
		AutoBuildDetail[] buildDetails = activeObjects.find(AutoBuildDetail.class, query);
		List<AutomationBuildDetailOutputBean> buildDetailBeans = new ArrayList<AutomationBuildDetailOutputBean>();
		if (buildDetails != null) {
			for (AutoBuildDetail buildDetail : buildDetails) {
				buildDetailBeans.add(new AutomationBuildDetailOutputBean(buildDetail));
			}
		}
		return buildDetailBeans;
	}

	/**
	 * Writes the non-null values of the bean onto the build detail with the bean's id. Returns
	 * the detail's cycle, or null when the detail does not exist.
	 */
	@Override
	public TestCycleOutputBean updateAutomationDetail(AutomationBuildDetailInputBean inputBean) {
		log.debug("Updating automation build detail :" + inputBean.getId());
		AutoBuildDetail buildDetail = getAutoBuildDetailEntity(inputBean.getId());
		if (buildDetail == null) {
			log.warn("No automation build detail found with id :" + inputBean.getId());
			return null;
		}
		if (inputBean.getApplicationId() != null) {
			AutomationApp app = activeObjects.get(AutomationApp.class, inputBean.getApplicationId());
			if (app != null) {
				buildDetail.setAutomationApp(app);
			}
		}
		if (inputBean.getTriggerKey() != null) {
			buildDetail.setTriggerKey(inputBean.getTriggerKey());
		}
		if (inputBean.getExecutionState() != null) {
			buildDetail.setExecutionState(inputBean.getExecutionState().getValue());
		}
		if (inputBean.getCallBackUrl() != null) {
			buildDetail.setCallbackUrl(inputBean.getCallBackUrl());
		}
		if (inputBean.getAutoStatus() != null) {
			buildDetail.setAutoStatus(inputBean.getAutoStatus());
		}
		if (inputBean.getTestType() != null) {
			buildDetail.setTestType(inputBean.getTestType());
		}
		if (inputBean.getExecutorId() != null) {
			buildDetail.setExecutorId(inputBean.getExecutorId());
		}
		buildDetail.save();
		log.debug("Record successfully updated!");
		return new TestCycleOutputBean(buildDetail.getTestCycle());
	}

	/**
	 * Creates a Draft cycle in the same plan with the source's environment, build and planned
	 * dates, and one run per source run in the same order. A run keeps its status only when that
	 * status is among the clone states, otherwise it starts Not Tested; its comment is kept only
	 * when comments are cloned. Steps are created when the cycle is started.
	 */
	@Override
	public TestCycleOutputBean cloneCycle(Integer cycleId, String cloneName, CycleCloneOptions cloneOptions) {
		log.debug("Cloning cycle :" + cycleId + " as '" + cloneName + "'");
		TestCycle source = getCycleEntity(cycleId);
		if (source == null) {
			log.debug("No cycle found with id :" + cycleId);
			return null;
		}
		TestCycle clone = activeObjects.create(TestCycle.class, new DBParam("TP_ID", source.getTpId()),
				new DBParam("NAME", cloneName), new DBParam("STATUS", "Draft"),
				new DBParam("ENVIRONMENT", source.getEnvironment()), new DBParam("BUILD", source.getBuild()),
				new DBParam("PLANNED_START_TIME", source.getPlannedStartTime()),
				new DBParam("PLANNED_END_TIME", source.getPlannedEndTime()));
		List<String> cloneStates = cloneOptions != null ? cloneOptions.getCloneStates() : Collections.<String>emptyList();
		boolean cloneComment = cloneOptions != null && cloneOptions.isCloneComment();
		TestRun[] runs = activeObjects.find(TestRun.class,
				Query.select().where("TEST_CYCLE_ID = ?", cycleId).order("SEQUENCE ASC"));
		if (runs != null) {
			for (TestRun run : runs) {
				String status = cloneStates.contains(run.getStatus()) ? run.getStatus() : TestRunStatusEnum.NOT_TESTED.getName();
				activeObjects.create(TestRun.class, new DBParam("TC_ID", run.getTcId()),
						new DBParam("TEST_CYCLE_ID", clone.getID()),
						new DBParam("SUMMARY", run.getSummary()),
						new DBParam("DESCRIPTION", run.getDescription()),
						new DBParam("TESTER_NAME", run.getTesterName()), new DBParam("TESTER_ID", run.getTesterId()),
						new DBParam("STATUS", status),
						new DBParam("ESTIMATE", run.getEstimate()),
						new DBParam("TYPE", run.getType()),
						new DBParam("COMMENT", cloneComment ? run.getComment() : null),
						new DBParam("SEQUENCE", sequenceManager.getNextSequence(TestRun.class, new DBParam("TEST_CYCLE_ID", clone.getID()))),
						new DBParam("SEQ_BALANCER", 1));
			}
		}
		log.debug("Cycle cloned with id :" + clone.getID());
		return new TestCycleOutputBean(clone);
	}

	/**
	 * Removes the cycle with its runs (and everything hanging off them) and its automation build
	 * details. False when the cycle does not exist.
	 */
	@Override
	public boolean removeCycle(Integer cycleId) {
		log.debug("Removing cycle :" + cycleId);
		TestCycle cycle = getCycleEntity(cycleId);
		if (cycle == null) {
			log.debug("No cycle found with id :" + cycleId);
			return false;
		}
		TestRun[] runs = cycle.getTestRuns();
		if (runs != null) {
			for (TestRun run : runs) {
				testRunManager.deleteTestRun(run.getID());
			}
		}
		activeObjects.delete(cycle.getAutoBuildDetail());
		activeObjects.delete(cycle);
		log.debug("Record successfully deleted!");
		return true;
	}

	@Override
	public TestCycleOutputBean getCycle(Integer cycleId) {
		TestCycle cycle = getCycleEntity(cycleId);
		return cycle != null ? new TestCycleOutputBean(cycle) : null;
	}

	/**
	 * Takes a run id as text (the action strips the "TR" prefix) and returns the run's cycle.
	 */
	@Override
	public TestCycleOutputBean getCycleId(String runId) {
		try {
			return getCycleByTestRun(Integer.valueOf(runId.trim()));
		} catch (NumberFormatException e) {
			log.debug("Invalid run id received :" + runId);
			return null;
		}
	}

	/**
	 * Exact name first, otherwise the one name that matches ignoring case.
	 */
	@Override
	public TestCycleOutputBean getCycleByName(Long testPlanId, String cycleName) {
		log.debug("Retrieving cycle '" + cycleName + "' of testplan :" + testPlanId);
		if (cycleName == null) {
			return null;
		}
		TestCycle match = null;
		for (TestCycle cycle : getCycleEntities(testPlanId)) {
			if (cycleName.equals(cycle.getName())) {
				return new TestCycleOutputBean(cycle);
			}
			if (match == null && cycle.getName() != null && cycleName.trim().equalsIgnoreCase(cycle.getName().trim())) {
				match = cycle;
			}
		}
		return match != null ? new TestCycleOutputBean(match) : null;
	}

	@Override
	public TestCycleOutputBean getCycleByTestRun(Integer testRunId) {
		TestRun run = getTestRunEntity(testRunId);
		return run != null ? new TestCycleOutputBean(run.getTestCycle()) : null;
	}

	@Override
	public TestCycleOutputBean getCycleByTestRunStep(Integer testRunStepId) {
		TestRunStep runStep = getTestRunStepEntity(testRunStepId);
		return runStep != null ? new TestCycleOutputBean(runStep.getTestRun().getTestCycle()) : null;
	}

	/**
	 * Cycles of the plan in creation (ID) order.
	 */
	@Override
	public List<TestCycleOutputBean> getCycles(Long testPlanId) {
		log.debug("Retrieving cycles of testplan :" + testPlanId);
		List<TestCycleOutputBean> cycleBeans = new ArrayList<TestCycleOutputBean>();
		for (TestCycle cycle : getCycleEntities(testPlanId)) {
			cycleBeans.add(new TestCycleOutputBean(cycle));
		}
		return cycleBeans;
	}

	@Override
	public List<Integer> getCycleIds(Long testPlanId) {
		List<Integer> cycleIds = new ArrayList<Integer>();
		for (TestCycle cycle : getCycleEntities(testPlanId)) {
			cycleIds.add(cycle.getID());
		}
		return cycleIds;
	}

	@Override
	public int getCyclesCount(Long testPlanId) {
		return activeObjects.count(TestCycle.class, Query.select().where("TP_ID = ?", testPlanId));
	}

	/**
	 * Copies every cycle of the source plan into the destination plan as a Draft cycle without
	 * runs; the runs are made from the destination's members when the cycle is started.
	 */
	@Override
	public void cloneCycles(Issue sourceTestPlanIssue, Issue destTestPlanIssue) {
		if (sourceTestPlanIssue == null || destTestPlanIssue == null) {
			return;
		}
		log.debug("Cloning cycles of testplan :" + sourceTestPlanIssue.getKey() + " to :" + destTestPlanIssue.getKey());
		for (TestCycle cycle : getCycleEntities(sourceTestPlanIssue.getId())) {
			activeObjects.create(TestCycle.class, new DBParam("TP_ID", destTestPlanIssue.getId()),
					new DBParam("NAME", cycle.getName()), new DBParam("STATUS", "Draft"),
					new DBParam("ENVIRONMENT", cycle.getEnvironment()), new DBParam("BUILD", cycle.getBuild()),
					new DBParam("PLANNED_START_TIME", cycle.getPlannedStartTime()),
					new DBParam("PLANNED_END_TIME", cycle.getPlannedEndTime()));
		}
	}

	/**
	 * The first start (no start time yet) stamps the start time and builds the run steps from the
	 * current test cases; Completed and Aborted stamp the end time; resuming clears it.
	 */
	@Override
	public void updateCycleStatus(Integer cycleId, String status) {
		log.debug("Updating status of cycle :" + cycleId + " to " + status);
		TestCycle cycle = getCycleEntity(cycleId);
		if (cycle == null) {
			log.warn("No cycle found with id :" + cycleId);
			return;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		boolean firstStart = false;
		if ("Active".equals(status)) {
			if (cycle.getStartTime() == null) {
				cycle.setStartTime(now);
				firstStart = true;
			}
			cycle.setEndTime(null);
		} else if ("Completed".equals(status) || "Aborted".equals(status)) {
			cycle.setEndTime(now);
		}
		cycle.setStatus(status);
		cycle.save();
		if (firstStart) {
			testRunManager.refreshTestRuns(cycleId);
		}
		log.debug("Record successfully updated!");
	}

	/**
	 * A new Active cycle with TP_ID -1 that holds one ad hoc run.
	 */
	@Override
	public TestCycleOutputBean createAdhocTestCycle() {
		log.debug("Creating adhoc test cycle");
		TestCycle cycle = activeObjects.create(TestCycle.class, new DBParam("TP_ID", ADHOC_PLAN_ID),
				new DBParam("NAME", "Adhoc"), new DBParam("STATUS", "Active"),
				new DBParam("START_TIME", new Timestamp(System.currentTimeMillis())));
		return new TestCycleOutputBean(cycle);
	}

	@Override
	public boolean isValidTestCycle(Integer cycleId) {
		return getCycleEntity(cycleId) != null;
	}

	private TestCycle getCycleEntity(Integer cycleId) {
		if (cycleId == null) {
			return null;
		}
		log.debug("Retrieving cycle with id : " + cycleId);
		return activeObjects.get(TestCycle.class, cycleId);
	}

	private TestCycle[] getCycleEntities(Long testPlanId) {
		TestCycle[] cycles = activeObjects.find(TestCycle.class, Query.select().where("TP_ID = ?", testPlanId).order("ID ASC"));
		return cycles != null ? cycles : new TestCycle[0];
	}

	private AutoBuildDetail getAutoBuildDetailEntity(Integer buildDetailId) {
		if (buildDetailId == null) {
			return null;
		}
		return activeObjects.get(AutoBuildDetail.class, buildDetailId);
	}

	private static Timestamp toTimestamp(Date date) {
		return date != null ? new Timestamp(date.getTime()) : null;
	}

	// ---------------------------------------------------------------- runs, bugs and history

	@Override
	public Long getTestPlanByRun(Integer runId) {
		TestRun run = getTestRunEntity(runId);
		return run != null ? run.getTestCycle().getTpId() : null;
	}

	@Override
	public Long getTestPlanByRunStep(Integer runStepId) {
		TestRunStep runStep = getTestRunStepEntity(runStepId);
		return runStep != null ? runStep.getTestRun().getTestCycle().getTpId() : null;
	}

	@Override
	public Long getTestCaseByRun(Integer runId) {
		TestRun run = getTestRunEntity(runId);
		return run != null ? run.getTcId() : null;
	}

	@Override
	public Long getTestCaseByRunStep(Integer runStepId) {
		TestRunStep runStep = getTestRunStepEntity(runStepId);
		return runStep != null ? runStep.getTestRun().getTcId() : null;
	}

	/**
	 * Distinct ids of the bugs linked to the cycle's runs or run steps.
	 */
	@Override
	public List<Long> getCycleBugs(Integer cycleId) {
		log.debug("Retrieving bugs of cycle :" + cycleId);
		Query query = Query.select().alias(TestRun.class, "TESTRUN").alias(TestRunBug.class, "TESTRUNBUG")
				.join(TestRun.class, "TESTRUN.ID = TESTRUNBUG.TEST_RUN_ID").where("TESTRUN.TEST_CYCLE_ID = ?", cycleId);
		TestRunBug[] runBugs = activeObjects.find(TestRunBug.class, query);
		Set<Long> bugIds = new LinkedHashSet<Long>();
		if (runBugs != null) {
			for (TestRunBug runBug : runBugs) {
				bugIds.add(runBug.getBugId());
			}
		}
		return new ArrayList<Long>(bugIds);
	}

	/**
	 * Status changes ("Status" history rows) from the start of the day days-1 days ago until now,
	 * oldest first. A null days means all of them.
	 */
	@Override
	public List<TestRunHistoryOutputBean> getExecutionHistory(Integer days) {
		return getHistory("Status", days);
	}

	/**
	 * Bug links and unlinks ("Issue" history rows) over the same period as getExecutionHistory.
	 */
	@Override
	public List<TestRunHistoryOutputBean> getDefectHistory(Integer days) {
		return getHistory("Issue", days);
	}

	private List<TestRunHistoryOutputBean> getHistory(String activityType, Integer days) {
		log.debug("Retrieving '" + activityType + "' history of the last " + days + " days");
		Query query;
		if (days != null) {
			Calendar from = Calendar.getInstance();
			from.add(Calendar.DATE, -(days - 1));
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			query = Query.select().where("ACTIVITY_TYPE = ? AND EXECUTION_TIME >= ?", activityType,
					new Timestamp(from.getTimeInMillis()));
		} else {
			query = Query.select().where("ACTIVITY_TYPE = ?", activityType);
		}
		TestRunHistory[] histories = activeObjects.find(TestRunHistory.class, query.order("EXECUTION_TIME ASC"));
		List<TestRunHistoryOutputBean> historyBeans = new ArrayList<TestRunHistoryOutputBean>();
		if (histories != null) {
			for (TestRunHistory history : histories) {
				historyBeans.add(new TestRunHistoryOutputBean(history));
			}
		}
		return historyBeans;
	}

	/**
	 * Distinct ids of the plans having the test case as a member.
	 */
	@Override
	public List<Long> getTestPlans(Long testCaseId) {
		log.debug("Retrieving testplans of testcase :" + testCaseId);
		TestPlanMember[] members = activeObjects.find(TestPlanMember.class,
				Query.select().where("TC_ID = ?", testCaseId).order("ID ASC"));
		return getDistinctPlanIds(members);
	}

	/**
	 * Each run linked to the bug (at run or step level) once, in run id order.
	 */
	@Override
	public List<TestRunOutputBean> getTestRunsByBug(Long bugId) {
		log.debug("Retrieving testruns of bug :" + bugId);
		Map<Integer, TestRun> runs = new LinkedHashMap<Integer, TestRun>();
		for (TestRunBug runBug : getTestRunBugEntities(bugId)) {
			TestRun run = runBug.getTestRun();
			runs.put(run.getID(), run);
		}
		List<Integer> runIds = new ArrayList<Integer>(runs.keySet());
		Collections.sort(runIds);
		List<TestRunOutputBean> runBeans = new ArrayList<TestRunOutputBean>();
		for (Integer runId : runIds) {
			runBeans.add(new TestRunOutputBean(runs.get(runId)));
		}
		return runBeans;
	}

	/**
	 * Distinct ids of the plans whose runs are linked to the bug; ad hoc runs give the ad hoc plan id.
	 */
	@Override
	public List<Long> getTestPlansByBug(Long bugId) {
		log.debug("Retrieving testplans of bug :" + bugId);
		Set<Long> planIds = new LinkedHashSet<Long>();
		for (TestRunBug runBug : getTestRunBugEntities(bugId)) {
			planIds.add(runBug.getTestRun().getTestCycle().getTpId());
		}
		return new ArrayList<Long>(planIds);
	}

	/**
	 * Test plan issues of the project visible to the logged-in user; empty when the search fails.
	 */
	@Override
	public List<Issue> getTestPlans(String projectKey) {
		log.debug("Retrieving testplans of project :" + projectKey);
		JqlClauseBuilder jqlBuilder = JqlQueryBuilder.newBuilder().where().defaultAnd();
		jqlBuilder.project(projectKey);
		String[] testPlanTypes = PluginUtil.getLocalizedIssueTypeNamesAsArray(synapseConfig, "Test Plan");
		if (testPlanTypes != null && testPlanTypes.length > 0) {
			jqlBuilder.issueType(testPlanTypes);
		}
		List<Issue> testPlans = new ArrayList<Issue>();
		try {
			SearchResults results = searchService.search(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
					jqlBuilder.buildQuery(), PagerFilter.getUnlimitedFilter());
			if (results != null && results.getIssues() != null) {
				testPlans.addAll(results.getIssues());
			}
		} catch (SearchException e) {
			log.warn(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		return testPlans;
	}

	private TestRunBug[] getTestRunBugEntities(Long bugId) {
		TestRunBug[] runBugs = activeObjects.find(TestRunBug.class, Query.select().where("BUG_ID = ?", bugId).order("ID ASC"));
		return runBugs != null ? runBugs : new TestRunBug[0];
	}

	private TestRun getTestRunEntity(Integer runId) {
		if (runId == null) {
			return null;
		}
		return activeObjects.get(TestRun.class, runId);
	}

	private TestRunStep getTestRunStepEntity(Integer runStepId) {
		if (runStepId == null) {
			return null;
		}
		return activeObjects.get(TestRunStep.class, runStepId);
	}
}
