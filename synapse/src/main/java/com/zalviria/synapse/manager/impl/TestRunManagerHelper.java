/*
 * Stores, finds, refreshes and deletes test-run records through Active Objects. A new run gets its
 * manual or automated steps from the test case details and can trigger an assignment email.
 * Lookups select runs by test case, by test plan with test case or tester, or by an execution date
 * window. Plan and date lookups drop runs whose cycle status is "Aborted" or "Draft". A refresh
 * re-reads each run's issue and rebuilds its steps. Deleting a run first removes its history,
 * bugs, attachments, parameter values, steps and iterations, and only then the run itself.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.ao.AutomationRunStep;
import com.zalviria.synapse.ao.TestCycle;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.ao.TestRunBug;
import com.zalviria.synapse.ao.TestRunIteration;
import com.zalviria.synapse.ao.TestRunStep;
import com.zalviria.synapse.bean.AutomationStepOuputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestRunInputBean;
import com.zalviria.synapse.bean.TestRunIterationOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestRunStepOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.helper.TestRunAssignNotifyHelper;
import com.zalviria.synapse.manager.SequenceManager;
import com.zalviria.synapse.manager.SynapseMailer;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestParamManager;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.log4j.Logger;

public class TestRunManagerHelper {

	private static final Logger log = Logger.getLogger(TestRunManagerHelper.class);
	private ActiveObjects activeObjects;
	private SynapseConfig synapseConfig;
	private SynapseMailer synapseMailer;

	public TestRunManagerHelper(ActiveObjects activeObjects, SynapseConfig synapseConfig, SynapseMailer synapseMailer) {
		this.activeObjects = activeObjects;
		this.synapseConfig = synapseConfig;
		this.synapseMailer = synapseMailer;
	}
	
	/**
	 * Leaves synapseConfig and synapseMailer null, so an instance built here must not reach
	 * notifyTestRunAssignment, which reads both of them.
	 */
	public TestRunManagerHelper(ActiveObjects activeObjects)
	{
		this.activeObjects= activeObjects;
	}

	/**
	 * Only a plan id of -1 marks an ad hoc cycle. The Long is unboxed for the comparison, so a
	 * null id throws NullPointerException.
	 */
	private boolean isAdhocTestCycle(Long testPlanId) {
		log.debug("Test Plan id : "+testPlanId);
		if (testPlanId == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null, writing nothing, when a non-ad-hoc cycle already holds a run for the same test
	 * case. Ad hoc cycles skip that check and may get several runs per test case. The insert comes
	 * first and steps second, because createTestRunSteps reads the TYPE stored on the new entity.
	 */
	public TestRun createTestRun(TestRunInputBean testRunInputBean, boolean stepsToBeCreated, boolean notifyUser, SequenceManager sequenceManager) {
		log.debug("Creating test run for cycle with id :" + testRunInputBean.getTestCycleId() + " for testcase:"
				+ testRunInputBean.getTestCaseId());
		// An unknown tester name leaves TESTER_ID at -1, but TESTER_NAME is still stored as given.
		ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(testRunInputBean.getTesterUserName());
		Long testerUserId = -1L;
		if (user != null) {
			testerUserId = user.getId();
		}
		boolean adhocCycle = isAdhocTestCycle(testRunInputBean.getTpId());
		if (!adhocCycle) {
			// check if test run already exists
			TestRunOutputBean tRunBean = getTestRun(testRunInputBean.getTestCycleId(),
					testRunInputBean.getTestCaseId());
			if (tRunBean != null) {
				log.debug("Test Run already exists, create aborted");
				return null;
			}
		}
		// SEQUENCE is the next value that sequenceManager gives for rows with this TEST_CYCLE_ID,
		// so numbering runs within each cycle. TYPE is written here because the step branch below
		// depends on it. Every new run starts as NOT_TESTED with SEQ_BALANCER 1.
		TestRun tRun = activeObjects.create(TestRun.class, new DBParam("TC_ID", testRunInputBean.getTestCaseId()),
				new DBParam("TEST_CYCLE_ID", testRunInputBean.getTestCycleId()),
				new DBParam("SUMMARY", testRunInputBean.getTestCaseSummary()),
				new DBParam("TESTER_NAME", testRunInputBean.getTesterUserName()), new DBParam("TESTER_ID", testerUserId),
				new DBParam("STATUS", TestRunStatusEnum.NOT_TESTED.getName()),
				new DBParam("DESCRIPTION", testRunInputBean.getDescription()),
				new DBParam("ESTIMATE", testRunInputBean.getEstimate()),
				new DBParam("TYPE", testRunInputBean.getType().getValue()),
				new DBParam("SEQUENCE", sequenceManager.getNextSequence(TestRun.class, new DBParam("TEST_CYCLE_ID", testRunInputBean.getTestCycleId()))),
				new DBParam("SEQ_BALANCER", 1));
		if (tRun != null) {
			log.debug("TestRun created with id :" + tRun.getID());
			// Now Create steps for the test Run based on the test Case
			if (stepsToBeCreated) {
				createTestRunSteps(tRun, testRunInputBean.getTestCaseDetailsBean(), testRunInputBean.getTestParamManager());
			}

			// Wraps the one id in a list so the batch notification method can be reused.
			List<Integer> tRunIds = new ArrayList<>();
			tRunIds.add(tRun.getID());

			// Now notify the user who has been assigned with the Run
			if (notifyUser) {
				notifyTestRunAssignment(tRunIds);
			}
		} else {
			log.warn("Error creating TestRun!");
		}

		return tRun;
	}

	/**
	 * Loads each id, skipping ids with no row, and builds one email covering all the runs found.
	 * For example, ids [5, 9] where 9 no longer exists give one bean and one email. Nothing is
	 * sent unless the tester-notify setting is on and at least one run was found.
	 */
	public void notifyTestRunAssignment(List<Integer> tRunIds) {
		log.debug("Notifying assignment on testrun :" + tRunIds);
		List<TestRunOutputBean> tRunBeans = new ArrayList<>();
		for (Integer tRunId : tRunIds) {
			TestRun testRun = getTestRunEntity(tRunId);
			if (testRun != null) {
				TestRunOutputBean tRunBean = new TestRunOutputBean(testRun);
				tRunBeans.add(tRunBean);
			}

		}
		// The comparison is case-sensitive, so only the exact string "true" turns notification on.
		if (synapseConfig.getPropertyValue("synapse.config.notify.tester").equals("true")
				&& tRunBeans != null && tRunBeans.size() > 0) {
			TestRunAssignNotifyHelper notifyHelper = new TestRunAssignNotifyHelper(tRunBeans);
			Email mailItem = notifyHelper.getEmail();
			// The helper may give back no email, and then nothing is sent.
			if (mailItem != null) {
				synapseMailer.sendEmail(mailItem);
			}
		}

	}

	/**
	 * Runs get their existing steps deleted first, so calling this again on refresh
	 * replaces the steps rather than adding to them. The branch reads the run's stored TYPE, so
	 * callers must set the type before calling. Null test case details give manual runs a null
	 * step list and give automated runs no steps.
	 */
	private void createTestRunSteps(TestRun testRun, TestCaseDetailsOutputBean tcDetails,
			TestParamManager testParamManager) {
		log.debug("Creating Test Run Steps from test case steps");

		// The constant is on the left, so a run with a null type fails the match and goes down the
		// automated branch.
		if (TestRunTypeEnum.MANUAL.getValue().equals(testRun.getType())) {
			log.debug("Its a manual test run");
			TestRunStep[] runSteps = testRun.getTestRunSteps();
			if (runSteps != null) {
				activeObjects.delete(runSteps);
			}
			List<TestStepOutputBean> steps = tcDetails != null ? tcDetails.getTestSteps() : null;
			// Existing TestRunStep rows are already deleted at this point, so the parameter
			// manager builds fresh iterations and steps from the test case steps.
			testParamManager.createIterationsStepsAndParamValues(testRun, steps);

		} else {
			log.debug("Its a automated test run");
			// Old automation steps are removed first, so a refresh leaves only the current set.
			AutomationRunStep[] automationRunSteps = testRun.getAutomationRunSteps();
			if (automationRunSteps != null) {
				activeObjects.delete(automationRunSteps);
			}
			List<AutomationStepOuputBean> automationSteps = null;
			if (tcDetails != null) {
				automationSteps = tcDetails.getAutomationSteps();
				if (automationSteps != null) {
					for (AutomationStepOuputBean automationStep : automationSteps) {
						createAutomationRunStep(testRun, automationStep);
					}

				}

			}
		}

	}

	/**
	 * Inserts one NOT_TESTED step tied to both the run and the given iteration, copying step text,
	 * expected result and data from the test case step. Returns an output bean for the new row, or
	 * null if the create call returned null.
	 */
	TestRunStepOutputBean createTestRunStep(TestRun tRun, TestRunIterationOutputBean testRunIteration, TestStepOutputBean tStepBean) {
		log.debug("Creating Testrunstep for test run with id :" + tRun.getID() + " and step id :" + tStepBean.getID());
		TestRunStep testRunStep = activeObjects.create(TestRunStep.class, new DBParam("TEST_RUN_ID", tRun.getID()),
				new DBParam("TEST_RUN_ITERATION_ID", testRunIteration.getId()),
				new DBParam("STEP", tStepBean.getStep()),
				new DBParam("EXPECTED_RESULT", tStepBean.getExpectedResult()),
				new DBParam("STEP_DATA", tStepBean.getStepData()),
				new DBParam("STATUS", TestRunStatusEnum.NOT_TESTED.getName()));
		if (testRunStep != null) {
			return new TestRunStepOutputBean(testRunStep);
		}
		log.debug("Record successfully created!");
		return null;

	}

	/**
	 * Copies the automation app id and trigger key into a new NOT_TESTED step for the run. The
	 * step bean must carry an automation app, since its ID is read directly.
	 */
	void createAutomationRunStep(TestRun tRun, AutomationStepOuputBean tStepBean) {
		log.debug("Creating Automationrunstep for test run with id :" + tRun.getID() + " and automation step id :"
				+ tStepBean.getID());
		activeObjects.create(AutomationRunStep.class, new DBParam("TEST_RUN_ID", tRun.getID()),
				new DBParam("AUTOMATION_APP_ID", tStepBean.getAutomationApp().getID()),
				new DBParam("TRIGGER_KEY", tStepBean.getTriggerKey()),
				new DBParam("STATUS", TestRunStatusEnum.NOT_TESTED.getName()));

		log.debug("Record successfully created!");

	}

	/**
	 * Callers read a null result as "no such run".
	 */
	private TestRun getTestRunEntity(Integer tRunId) {
		return activeObjects.get(TestRun.class, tRunId);
	}
	
	public TestRunOutputBean getTestRun(Integer runId) {
		log.debug("Retrieving test run for the run id :" + runId);
		TestRun tRun = getTestRunEntity(runId);
		if (tRun != null) {
			TestRunOutputBean testRunBean = new TestRunOutputBean(tRun);
			log.debug("Returning testrunbean : " + testRunBean);
			return testRunBean;
		}

		log.debug("Returning NULL. Record not found for Run ID :" + runId);
		return null;
	}

	/**
	 * Only the first matching row is returned. An ad hoc cycle can hold several runs for one test
	 * case, and the query sets no order, so which of them comes back is not fixed.
	 */
	public TestRunOutputBean getTestRun(Integer cycId, Long tcId) {
		log.debug("Retrieving test run for cycle:" + cycId + " and testcase:" + tcId);
		TestRun tRuns[] = activeObjects.find(TestRun.class,
				Query.select().where("TEST_CYCLE_ID = ? AND TC_ID = ?", cycId, tcId));
		if (tRuns != null && tRuns.length > 0) {
			return new TestRunOutputBean(tRuns[0]);
		}
		
		return null;

	}
	
	/**
	 * Includes runs from cycles of every status, ordered by cycle id ascending. Returns an empty
	 * list, not null, when there are no runs.
	 */
	public List<TestRunOutputBean> getTestRuns(Long testCaseId) {
		log.debug("Retrieving TestRuns for testcase with Id :" + testCaseId);

		List<TestRunOutputBean> tRunBeans = new ArrayList<>();
		TestRun tRuns[] = getTestRunEntities(testCaseId, null);
		if (tRuns != null && tRuns.length > 0) {
			for (TestRun tRun : tRuns) {
				tRunBeans.add(new TestRunOutputBean(tRun));
			}
		} else {
			log.debug("No test runs found!");
		}

		return tRunBeans;
	}

	/**
	 * Joins bugs to their runs and filters on the run's test case, collecting bug ids into a set
	 * so a bug linked from several runs appears once. When there are no bugs, the shared immutable
	 * empty set comes back, so callers must not add to it.
	 */
	public Set<Long> getTestRunDefects(Long testCaseId) {

		Query query = Query.select().alias(TestRun.class, "TESTRUN").alias(TestRunBug.class, "TESTRUNBUG")
				.join(TestRun.class, "TESTRUN.ID = TESTRUNBUG.TEST_RUN_ID").where("TESTRUN.TC_ID = ?", testCaseId);
		
		TestRunBug defects[] = activeObjects.find(TestRunBug.class, query);
		
		if (defects != null && defects.length > 0) {
			Set<Long> bugIds = new HashSet<>();
			for (TestRunBug testRunBug : defects) {
				bugIds.add(testRunBug.getBugId());
			}

			return bugIds;
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Same selection as getTestRuns(Long), but returns only the run ids, still in cycle-id order.
	 */
	public List<Integer> getTestRunIds(Long testCaseId) {
		log.debug("Retrieving TestRuns for testcase with Id :" + testCaseId);

		List<Integer> tRunIds = new ArrayList<>();
		TestRun tRuns[] = getTestRunEntities(testCaseId, null);
		if (tRuns != null && tRuns.length > 0) {
			for (TestRun tRun : tRuns) {
				tRunIds.add(tRun.getID());
			}
		} else {
			log.debug("No test runs found!");
		}

		return tRunIds;
	}
	
	/**
	 * The query limits rows to the plan and test case. The Aborted/Draft cycle filter is then
	 * applied in Java, row by row.
	 */
	public List<TestRunOutputBean> getTestRuns(Long testPlanId, Long testCaseId) {
		log.debug("Retrieving TestRuns for testcase with Id :" + testCaseId + " in testplan with id :" + testPlanId);

		List<TestRunOutputBean> tRunBeans = new ArrayList<>();
		Query query = Query.select().alias(TestCycle.class, "CYC").join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID").
				where("TC_ID = ? AND CYC.TP_ID = ?", testCaseId, testPlanId).order("CYC.ID ASC");
		
		TestRun tRuns[] = activeObjects.find(TestRun.class, query);
				
		if (tRuns != null && tRuns.length > 0) {
			for (TestRun tRun : tRuns) {
				if(!"Aborted".equals(tRun.getTestCycle().getStatus()) && !"Draft".equals(tRun.getTestCycle().getStatus()))
					tRunBeans.add(new TestRunOutputBean(tRun));
			}
		} else {
			log.debug("No test runs found!");
		}

		return tRunBeans;
	}
	
	/**
	 * The tester match is exact on the stored TESTER_NAME, within the given plan.
	 */
	public List<TestRunOutputBean> getTestRuns(Long testPlanId, String tester) {
		log.debug("Retrieving TestRuns for tester :" + tester + " in testplan with id :" + testPlanId);

		List<TestRunOutputBean> tRunBeans = new ArrayList<>();
		Query query = Query.select().alias(TestCycle.class, "CYC").join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID").
				where("TESTER_NAME = ? AND CYC.TP_ID = ?", tester, testPlanId).order("CYC.ID ASC");
		
		TestRun tRuns[] = activeObjects.find(TestRun.class, query);
				
		if (tRuns != null && tRuns.length > 0) {
			for (TestRun tRun : tRuns) {
				if(!"Aborted".equals(tRun.getTestCycle().getStatus()) && !"Draft".equals(tRun.getTestCycle().getStatus()))
					tRunBeans.add(new TestRunOutputBean(tRun));
			}
		} else {
			log.debug("No test runs found!");
		}

		return tRunBeans;
	}

	/**
	 * Both ends of the EXECUTION_ON window are inclusive, and results are ordered by run id. The
	 * test case filter runs in Java after the cycle-status filter. A null tcId keeps runs of every
	 * test case.
	 */
	public List<TestRunOutputBean> getTestRuns(Timestamp fromDate, Timestamp toDate, Long tcId) {
		log.debug("Retrieving TestRuns exxecuted between the dates :" + fromDate + " and  :" + toDate +" tcId : "+tcId);

		List<TestRunOutputBean> tRunBeans = new ArrayList<>();
		Query query = Query.select().alias(TestRun.class, "TRUN").
				where("EXECUTION_ON >= ? AND EXECUTION_ON <= ?", fromDate, toDate).order("ID ASC");
		
		TestRun tRuns[] = activeObjects.find(TestRun.class, query);
		if (tRuns != null && tRuns.length > 0) {
			for (TestRun tRun : tRuns) {
				log.debug("run id : "+tRun.getID() + " status : "+ tRun.getStatus() +" tc id : "+tRun.getTcId());
				
				if(!"Aborted".equals(tRun.getTestCycle().getStatus()) && !"Draft".equals(tRun.getTestCycle().getStatus())) {
					log.debug("tcId : "+tcId + " and "+ tRun.getTcId());
					if(tcId == null || tcId.equals(tRun.getTcId())) { 
						log.debug("added "+tcId + " and "+ tRun.getTcId());
						tRunBeans.add(new TestRunOutputBean(tRun));
					}
				}
			}
		} else {
			log.debug("No test runs found!");
		}

		return tRunBeans;
	}
	
	/**
	 * Works like the date lookup by test case, but filters on tester name. A null tester keeps
	 * every run in the window.
	 */
	public List<TestRunOutputBean> getTestRuns(Timestamp fromDate, Timestamp toDate, String tester) {
		log.debug("Retrieving TestRuns exxecuted between the dates :" + fromDate + " and  :" + toDate +" tester : "+tester);

		List<TestRunOutputBean> tRunBeans = new ArrayList<>();
		Query query = Query.select().
				where("EXECUTION_ON >= ? AND EXECUTION_ON <= ?", fromDate, toDate).order("ID ASC");
		
		TestRun tRuns[] = activeObjects.find(TestRun.class, query);
		if (tRuns != null && tRuns.length > 0) {
			for (TestRun tRun : tRuns) {
				log.debug("run id : "+tRun.getID() + " status : "+ tRun.getStatus() +" tc id : "+tRun.getTcId());
				
				if(!"Aborted".equals(tRun.getTestCycle().getStatus()) && !"Draft".equals(tRun.getTestCycle().getStatus())) {
					if(tester == null || tester.equals(tRun.getTesterName())) {
						tRunBeans.add(new TestRunOutputBean(tRun));
					}
				}
			}
		} else {
			log.debug("No test runs found!");
		}

		return tRunBeans;
	}
	
	/**
	 * A null or empty status list means no cycle-status filter at all. Otherwise the cycle status
	 * must be one of the listed values. Rows are ordered by cycle id ascending in both cases.
	 */
	public TestRun[] getTestRunEntities(Long testCaseId, List<String> cycleStatuses)
	{
		if(cycleStatuses == null || cycleStatuses.size() == 0){
			Query query = Query.select().alias(TestCycle.class, "CYC").join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID").
					where("TC_ID = ?", testCaseId).order("CYC.ID ASC");
			return activeObjects.find(TestRun.class, query);
		}else{
			// one bind placeholder per cycle status
			Function<String, String> placeholder = new Function<String, String>() {
				@Override
				public String apply(String i) {
					return "?";
				}
			};
			// Maps every status to "?" and takes the list's text form. For example, ["Active",
			// "Closed"] becomes "[?, ?]".
			String placeholders =  Lists.transform(cycleStatuses, placeholder).toString();
			// Strips the surrounding brackets, turning "[?, ?]" into "?, ?" for the IN clause.
			placeholders =  placeholders.substring(1, placeholders.length()-1);
			List<Object> params = new ArrayList<Object>();
			// The test case id goes first because the TC_ID placeholder comes before the status
			// placeholders in the where clause.
			params.add(testCaseId);
			params.addAll(cycleStatuses);
			Query query = Query.select().alias(TestCycle.class, "CYC").join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID").
					where("TC_ID = ? AND CYC.STATUS in ("+placeholders+")", params.toArray()).order("CYC.ID ASC");
			return activeObjects.find(TestRun.class, query);
		}
	}
	
	/**
	 * The cycle id must exist, because the cycle's runs are read straight away. Runs whose issue
	 * can no longer be found are left untouched. The method returns true in every case where it
	 * completes.
	 */
	public boolean refreshTestRuns(Integer testCycleId)
	{
		TestCycle testCycle = getCycleEntity(testCycleId);
		TestRun[] testRuns= testCycle.getTestRuns();
		if(testRuns!=null)
		{
			final IssueManager issueManager = ComponentAccessor.getIssueManager();
			// Services are looked up once, outside the loop, and shared by all runs.
			final TestCaseManager testCaseManager= ComponentAccessor.getOSGiComponentInstanceOfType(TestCaseManager.class);
			final TestParamManager testParamManager= ComponentAccessor.getOSGiComponentInstanceOfType(TestParamManager.class);
			for(TestRun testRun: testRuns)
			{
				Issue testCase= issueManager.getIssueObject(testRun.getTcId());
				if(testCase!=null)
				{
					testRun.setSummary(testCase.getSummary());
					testRun.setDescription(testCase.getDescription());
					TestCaseDetailsOutputBean testCaseDetailsBean= testCaseManager.getTestCaseDetails(testRun.getTcId());
					if(testCaseDetailsBean!=null)
					{
						testRun.setEstimate(testCaseDetailsBean.getEstimate());
						// The type is set before steps are rebuilt, because createTestRunSteps
						// branches on the run's current type.
						testRun.setType(testCaseDetailsBean.getType().getValue());
						createTestRunSteps(testRun, testCaseDetailsBean, testParamManager);
						// Change info is cleared only when the steps were actually rebuilt from
						// the test case details.
						testRun.setChangeInfo(null);
					}
					// Saves the setter changes. A run whose issue exists is saved even when no
					// details were found, so its summary and description still update.
					testRun.save();
				}
			}
		}
		return true;
	}

	private TestCycle getCycleEntity(Integer cycleId) {
		log.debug("Retrieving cycle with id : " + cycleId);
		return activeObjects.get(TestCycle.class, cycleId);
	}
	
	/**
	 * An unknown id only logs a message. Otherwise dependent rows are removed before the run that
	 * owns them.
	 */
	public void deleteTestRun(Integer tRunId) {
		TestRun tRun = getTestRunEntity(tRunId);
		if (tRun != null) {
			activeObjects.delete(tRun.getTestRunHistory());
			
			activeObjects.delete(tRun.getTestRunBugs());
			activeObjects.delete(tRun.getTestRunAttachments());
			// The iterations are read before anything is deleted. Their parameter values go first,
			// the steps that point at them by TEST_RUN_ITERATION_ID go next, and the iterations
			// themselves last.
			TestRunIteration iteartions[] = tRun.getTestRunIterations();
			if (iteartions != null && iteartions.length > 0) {
				for(TestRunIteration iteration : iteartions) {
					activeObjects.delete(iteration.getRunParamValues());
				}
			}
			activeObjects.delete(tRun.getTestRunSteps());
			activeObjects.delete(tRun.getAutomationRunSteps());
			
			activeObjects.delete(iteartions);
			activeObjects.delete(tRun);
			log.debug("Deleted!");
		} else {
			log.debug("TestRun doesnot exists with the given runId : " + tRunId);
		}
	}

}
