/*
 * Stores and maintains test runs through ActiveObjects: creating, reading, reordering, resetting
 * and deleting runs, along with the steps, automation steps, bug links, attachments, history rows
 * and comments attached to them. Many creations and multi-row reads are passed to a
 * TestRunManagerHelper built in the constructor. Single-row lookups and most updates are done here
 * with activeObjects.get or Query-based finds. A status change on an automation step can roll up
 * into its parent run through updateTestRunStatus, which may add a "Status" history row. Adding or
 * removing a bug link adds an "Issue" history row. Entities are returned wrapped in output beans,
 * and many lookups of an unknown id log and return null, false or an empty list instead of
 * throwing.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.ao.AutomationApp;
import com.zalviria.synapse.ao.AutomationRunStep;
import com.zalviria.synapse.ao.TestCycle;
import com.zalviria.synapse.ao.TestPlanMember;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.ao.TestRunAttachment;
import com.zalviria.synapse.ao.TestRunBug;
import com.zalviria.synapse.ao.TestRunHistory;
import com.zalviria.synapse.ao.TestRunIteration;
import com.zalviria.synapse.ao.TestRunStep;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.bean.AutomationStepOuputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestRunAttachmentOutputBean;
import com.zalviria.synapse.bean.TestRunHistoryOutputBean;
import com.zalviria.synapse.bean.TestRunInputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestRunStepOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.enums.AutomationRunStepEnum;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.helper.AttachmentFile;
import com.zalviria.synapse.helper.AttachmentHelper;
import com.zalviria.synapse.manager.SequenceManager;
import com.zalviria.synapse.manager.SynapseMailer;
import com.zalviria.synapse.manager.TestParamManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.util.comparator.EntityComparator;
import com.google.common.collect.Lists;

import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

/**
 * Implements TestRunManager. Besides the collaborators set in the constructor it keeps no state,
 * so each call reads or writes the database afresh.
 */
public class DefaultTestRunManager implements TestRunManager {

    /**
     * Debug logging traces ids and values on most calls; warn is used where a write targets a run
     * or step that does not exist.
     */
    private static final Logger log = Logger.getLogger(DefaultTestRunManager.class);
    private final ActiveObjects activeObjects;
    private final SequenceManager sequenceManager;
    /**
     * Built in the constructor from activeObjects, synapseConfig and synapseMailer. Those last two
     * are handed on to it and are not kept in this class.
     */
    private TestRunManagerHelper testRunManagerHelper;
    private final TestParamManager testParamManager;

    /**
     * The config and mailer are needed only by the helper. Run ordering goes through
     * sequenceManager and manual-run step creation goes through testParamManager.
     */
    public DefaultTestRunManager(ActiveObjects activeObjects, SequenceManager sequenceManager, SynapseConfig synapseConfig,
            SynapseMailer synapseMailer, TestParamManager testParamManager) {
        this.activeObjects = activeObjects;
        this.sequenceManager = sequenceManager;
        this.testParamManager = testParamManager;
        this.testRunManagerHelper = new TestRunManagerHelper(activeObjects, synapseConfig, synapseMailer);
    }

    /**
     * Callers treat a null result as "no such cycle"; hasTestRuns relies on that to return false.
     */
    private TestCycle getCycleEntity(Integer cycleId) {
        log.debug("Retrieving cycle with id : " + cycleId);
        return activeObjects.get(TestCycle.class, cycleId);
    }

    /**
     * The helper creates the run, optionally its steps, and optionally notifies the user. A null
     * result from the helper is passed on as null, not wrapped, so callers must check for it.
     */
    public TestRunOutputBean createTestRun(TestRunInputBean testRunInputBean, boolean stepsToBeCreated, boolean notifyUser) {
        log.debug("Creating test run for cycle with id :" + testRunInputBean.getTestCycleId() + " for testcase:"
                + testRunInputBean.getTestCaseId());
        TestRun testRun = testRunManagerHelper.createTestRun(testRunInputBean, stepsToBeCreated, notifyUser, sequenceManager);
        if (testRun != null) {
            return new TestRunOutputBean(testRun);
        } else {
            return null;
        }
    }

    /**
     * The sequence update is scoped to the run's own cycle through the TEST_CYCLE_ID parameter, so
     * only runs in that cycle are reshuffled when runId is moved relative to referenceRunId. An
     * unknown runId is only logged.
     */
    public void reorderTestRun(Integer runId, Integer referenceRunId) {
        log.debug("Reorder test run:" + runId + " with reference to run:" + referenceRunId);
        TestRun tRun = getTestRunEntity(runId);
        if (tRun != null) {
            sequenceManager.updateSequence(TestRun.class, new DBParam("TEST_CYCLE_ID", tRun.getTestCycle().getID()), runId,
                    referenceRunId);
            log.debug("Reordering successfully done!");
        } else {
            log.debug("No test run found with id:" + runId);
        }

    }

    /**
     * Counts every run row of the cycle, whatever its status.
     */
    public Integer getTestRunCount(Integer cycleId) {
        Query query = Query.select().where("TEST_CYCLE_ID = ?", cycleId);
        return activeObjects.count(TestRun.class, query);
    }

    public TestRunOutputBean getTestRun(Integer runId) {
        log.debug("Retrieving test run for the run id :" + runId);
        return testRunManagerHelper.getTestRun(runId);
    }

    public TestRunOutputBean getTestRun(Integer cycId, Long tcId) {
        log.debug("Retrieving test run for cycle:" + cycId + " and testcase:" + tcId);
        return testRunManagerHelper.getTestRun(cycId, tcId);
    }

    /**
     * Overwrites status, executor name and executor id, and stamps the execution time with the
     * current clock. The run is saved before the optional history row is written. Returns true
     * once saved and false only when the run id is unknown, in which case no history is written
     * either.
     */
    public boolean updateTestRunStatus(TestRunInputBean testRunInputBean, boolean createHistory) {
        log.debug("Updating Testrun with Id :" + testRunInputBean.getRunId() + " with a new status : "
                + testRunInputBean.getRunStatus());
        TestRun tRun = getTestRunEntity(testRunInputBean.getRunId());
        if (tRun != null) {
            tRun.setStatus(testRunInputBean.getRunStatus());
            tRun.setExecutedBy(testRunInputBean.getTesterUserName());
            tRun.setExecutorId(testRunInputBean.getExecutorId());
            tRun.setExecutionOn(new Timestamp(System.currentTimeMillis()));
            tRun.save();
            if (createHistory) {
                createTestRunHistoryForStatusUpdate(testRunInputBean.getRunId(), testRunInputBean.getTestRunIterationId(),
                        testRunInputBean.getRunStatus(), testRunInputBean.getTesterUserName(), testRunInputBean.getExecutorId());
            }
            return true;
        } else {
            log.warn("Record not found for the testrun with Id :" + testRunInputBean.getRunId());
            return false;
        }
    }

    /**
     * Writes one history row with ACTIVITY_TYPE "Status" and the new status as ACTIVITY.
     * getLatestTestRunForTestCase later finds runs by joining on exactly this activity type.
     */
    private void createTestRunHistoryForStatusUpdate(Integer tRunId, Integer runIterationId, String status, String user, Long userId) {
        log.debug("Creating a run history record for status update on testrun :" + tRunId + " with status value :" + status);
        activeObjects.create(TestRunHistory.class, new DBParam("TEST_RUN_ID", tRunId), new DBParam("ACTIVITY_TYPE", "Status"),
                new DBParam("ACTIVITY", status), new DBParam("EXECUTOR_NAME", user), new DBParam("EXECUTOR_ID", userId),new DBParam("EXECUTION_TIME", new Timestamp(
                        System.currentTimeMillis())));
        log.debug("Record successfully created!");
    }

    /**
     * Stores the callback details, trigger key, state and status on one automation step. When
     * isUpdateRunStatus is set, it then recomputes the parent run's status from all of that run's
     * automation steps and writes it with a history row. An unknown runStepId skips both the step
     * update and the roll-up.
     */
    @Override
    public void updateAutomationRunStep(Integer runStepId, String callbackUrl, Integer executionState, String triggerKey,
            String status,Long lastExecutorId, boolean isUpdateRunStatus) {
        log.debug("Updating automation run step with details :" + callbackUrl);
        // The executor's username comes from Jira's user manager. If no user matches the id,
        // lastExecutedBy is stored as null while the id itself is still stored.
        Optional<ApplicationUser> optLastExecutor = ComponentAccessor.getUserManager().getUserById(lastExecutorId);
        String lastExecutor = null;
        if(optLastExecutor.isPresent()){
        	ApplicationUser user  =  optLastExecutor.get();
        	lastExecutor = user.getUsername();
        }
        AutomationRunStep aRunStep = getAutomationRunStepEntity(runStepId);
        if (aRunStep != null) {
            aRunStep.setCallbackUrl(callbackUrl);
            aRunStep.setExecutionState(executionState);
            aRunStep.setTriggerKey(triggerKey);
            aRunStep.setStatus(status);
            aRunStep.setLastExecutedBy(lastExecutor);
            aRunStep.setLastExecutorId(lastExecutorId);
            aRunStep.save();
            log.debug("Successfully updated!");
        }
       if(isUpdateRunStatus && aRunStep != null){
       TestRun tRun = aRunStep.getTestRun();
        AutomationRunStep[] allAutoRunSteps = tRun.getAutomationRunSteps();
        // The parent starts as PASSED and takes the status of the first step, in array order, that
        // is NOT_TESTED or FAILED. For example, steps PASSED, FAILED, NOT_TESTED give FAILED,
        // while steps NOT_TESTED, FAILED give NOT_TESTED. Any other step status leaves PASSED in
        // place.
        String parentStatus = TestRunStatusEnum.PASSED.getName();
        for (AutomationRunStep autoRunStep : allAutoRunSteps) {
            // equals is called on each step's status, so every automation step of the run needs a
            // non-null status here.
            if (autoRunStep.getStatus().equals(TestRunStatusEnum.NOT_TESTED.getName())
                    || autoRunStep.getStatus().equals(TestRunStatusEnum.FAILED.getName())) {
                parentStatus = autoRunStep.getStatus();
                break;
            }
        }
        // A bean is built so the shared updateTestRunStatus path is reused. That path reloads the
        // run by id and, because createHistory is true, records the roll-up as a "Status" history
        // row.
        TestRunInputBean testRunInputBean = new TestRunInputBean();
        testRunInputBean.setRunId(tRun.getID());
        testRunInputBean.setRunStatus(parentStatus);
        testRunInputBean.setTestCaseId(tRun.getTcId());
        testRunInputBean.setTesterUserName(lastExecutor);
        testRunInputBean.setExecutorId(lastExecutorId);
        updateTestRunStatus(testRunInputBean, true);
        return;
       }
    }

    private AutomationRunStep getAutomationRunStepEntity(Integer automationRunStepId) {
        log.debug("Retrieving AutomationRunStep entity for id:" + automationRunStepId);
        return activeObjects.get(AutomationRunStep.class, automationRunStepId);
    }

    /**
     * Applies a test-case edit to every run the helper returns for that case, with a null status
     * list. Summary and estimate are copied only into runs whose cycle is "Draft". The change note
     * is set and saved on every run, and the loop is skipped when the helper returns null.
     */
    @Override
    public void updateTestCaseChangeToRun(Long testCaseId, String summary, Long estimate, String updateInfo) {
        log.debug("Updating change info '" + updateInfo + "' to test case " + testCaseId);
        TestRun[] testRuns = testRunManagerHelper.getTestRunEntities(testCaseId, null);
        if (testRuns != null) {
            for (TestRun testRun : testRuns) {
                if ("Draft".equals(testRun.getTestCycle().getStatus())) {
                    testRun.setEstimate(estimate);
                    testRun.setSummary(summary);
                }
                testRun.setChangeInfo(updateInfo);
                testRun.save();
            }
        }
    }

    /**
     * Finds at most one run of the test case. It joins runs to their history rows, keeps rows of
     * the given activity type, and orders by history ID descending with limit 1, so the run owning
     * the highest-numbered matching history row wins. When runId is given, that run is excluded.
     * The values are written into the SQL text, not bound as parameters.
     */
    private TestRun[] getLatestTestRunEntity(Long testCaseId, String status, Integer runId) {
        String whereQuery ="TC_ID = " + testCaseId + " and TRH.ACTIVITY_TYPE = '" + status + "' and TRUN.ID != " + runId;
        // The first string is built even for a null runId, where it would read "TRUN.ID != null".
        // This branch replaces it with the form that has no exclusion.
        if(runId==null){
            whereQuery = "TC_ID = " + testCaseId + " and TRH.ACTIVITY_TYPE = '" + status + "'";
        }
        Query query = Query.select()
                .join(TestRunHistory.class, "TRUN.ID = TRH.TEST_RUN_ID")
                .alias(TestRunHistory.class, "TRH")
                .alias(TestRun.class, "TRUN")
                .where(whereQuery)
                .order("TRH.ID DESC").limit(1);
        return activeObjects.find(TestRun.class, query);
    }

    /**
     * Because the query is limited to one row, the list holds zero or one bean. The activity type
     * "Status" restricts the search to runs that have had a status update recorded.
     */
    public List<TestRunOutputBean> getLatestTestRunForTestCase(Long testCaseId, Integer runId) {
        log.debug("Retrieving Latest TestRuns for testcase with Id :" + testCaseId);
        List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
        TestRun[] tRuns = getLatestTestRunEntity(testCaseId, "Status", runId);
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
     * Passes the cycle state names Draft, Active and Completed to the helper as its filter, so
     * runs in other cycle states are not returned. An empty or null result gives an empty list.
     */
    public List<TestRunOutputBean> getNonAbortedTestRuns(Long testCaseId) {
        log.debug("Retrieving TestRuns for testcase with Id :" + testCaseId);
        List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
        TestRun[] tRuns = testRunManagerHelper.getTestRunEntities(testCaseId, Lists.newArrayList(
                "Draft", "Active", "Completed"));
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
     * Resets an existing run to match the current test case. It removes the run's history, bug
     * links, iteration parameter values, steps, automation steps, iterations and attachments, then
     * copies fresh values and rebuilds steps. Nothing happens when either the run or the details
     * bean is missing.
     */
    public void reloadTestRun(Integer runId, TestCaseDetailsOutputBean testCaseDetailsBean) {
        TestRun tRun = getTestRunEntity(runId);
        if (tRun != null && testCaseDetailsBean != null) {
            Issue testCase = testCaseDetailsBean.getTestCase();
            activeObjects.delete(tRun.getTestRunHistory());
            activeObjects.delete(tRun.getTestRunBugs());
            // Parameter values are fetched through each iteration and deleted before the
            // iterations themselves are deleted further down. Steps are also deleted before the
            // iterations, so no remaining row points at a removed iteration.
            TestRunIteration[] runIteartions = tRun.getTestRunIterations();
            if (runIteartions != null && runIteartions.length > 0) {
                for (TestRunIteration iteration : runIteartions) {
                    activeObjects.delete(iteration.getRunParamValues());
                }
            }
            activeObjects.delete(tRun.getTestRunSteps());
            activeObjects.delete(tRun.getAutomationRunSteps());
            activeObjects.delete(runIteartions);
            // Each stored file is removed by its attachment row ID. The IDs must therefore be read
            // while the rows still exist, before the rows are deleted just below.
            TestRunAttachment[] testRunAttachments = tRun.getTestRunAttachments();
            if (testRunAttachments != null) {
                AttachmentHelper attachmentHelper = new AttachmentHelper();
                for (TestRunAttachment testRunAttachment : testRunAttachments) {
                    // delete attached file:
                    attachmentHelper.removeFile(testRunAttachment.getID());
                }
            }
            activeObjects.delete(tRun.getTestRunAttachments());
            tRun.setSummary(testCase.getSummary());
            tRun.setDescription(testCase.getDescription());
            // The tester comes from the first test-plan member for this plan and case, in sequence
            // order. If there is none, the run keeps its current tester name.
            TestPlanMember testPlanMember = getTestPlanMember(tRun.getTestCycle().getTpId(), tRun.getTcId());
            if (testPlanMember != null) {
                tRun.setTesterName(testPlanMember.getTesterName());
            }
            // Status goes back to NOT_TESTED, the comment is emptied and effort is nulled, so the
            // run looks unexecuted. The estimate is taken from the test case details.
            tRun.setStatus(TestRunStatusEnum.NOT_TESTED.getName());
            tRun.setComment("");
            tRun.setEffort(null);
            tRun.setEstimate(testCaseDetailsBean.getEstimate());
            // Manual test cases get iterations, steps and parameter values from TestParamManager.
            // Every other type gets one automation run step per automation step bean, and none
            // when that list is null.
            if (TestRunTypeEnum.MANUAL.equals(testCaseDetailsBean.getType())) {
            	testParamManager.createIterationsStepsAndParamValues(tRun, testCaseDetailsBean.getTestSteps());
            } else {
                List<AutomationStepOuputBean> autoStepBeans = testCaseDetailsBean.getAutomationSteps();
                if (autoStepBeans != null) {
                    for (AutomationStepOuputBean autoStepBean : autoStepBeans) {
                        testRunManagerHelper.createAutomationRunStep(tRun, autoStepBean);
                    }
                }
            }
            // Clears the note that updateTestCaseChangeToRun writes, since the run now mirrors the
            // test case. A single save persists all the field changes made above.
            tRun.setChangeInfo(null);
            tRun.save();
        }
    }

    private TestRun getTestRunEntity(Integer tRunId) {
        return activeObjects.get(TestRun.class, tRunId);
    }

    /**
     * Several members can match a plan and case. Ordering by SEQUENCE ascending makes the
     * lowest-sequence member the one returned, and null is returned when there are none.
     */
    private TestPlanMember getTestPlanMember(long testPlanId, long testCaseId) {
        log.debug("Retrieving testplanmember for testplanId :" + testPlanId + ", testcaseId :" + testCaseId);
        TestPlanMember[] tpMembers = activeObjects.find(TestPlanMember.class,
                Query.select().where("TP_ID = ? AND TC_ID = ?", testPlanId, testCaseId).order("SEQUENCE ASC"));
        if (tpMembers != null && tpMembers.length > 0) {
            return tpMembers[0];
        } else {
            log.debug("No testplanmember found!");
        }
        return null;
    }

    /**
     * Returns the effort it stored, or null when the run id is unknown. A null effort argument
     * therefore also returns null even though the update succeeded.
     */
    public Long updateTestRunEffort(Integer tRunId, Long effort) {
        log.debug("Update TestRun Effort for the TestRun with id : " + tRunId);
        TestRun tRun = getTestRunEntity(tRunId);
        if (tRun != null) {
            tRun.setEffort(effort);
            tRun.save();
            log.debug("Record successfully updated!");
            return effort;
        } else {
            log.warn("Record not found for the testrun with id :" + tRunId);
            return null;
        }
    }

    /**
     * Sums estimates over every run in the plan's cycles, leaving out runs with status
     * NOT_APPLICABLE and cycles with status "Aborted". A null estimate counts as 0, so estimates
     * 30, null and 45 give 75. A plan with no matching runs gives 0, never null.
     */
    @Override
    public Long getEstimate(Long testPlanId) {
        Long estimate = 0l;
        Query query = Query.select().alias(TestCycle.class, "TC").alias(TestRun.class, "TR")
                .join(TestCycle.class, "TR.TEST_CYCLE_ID = TC.ID")
                .where("TR.STATUS != '" + TestRunStatusEnum.NOT_APPLICABLE.getName() + "' AND "
                        + "TC.STATUS != '" + "Aborted" + "' AND TC.TP_ID = ?",
                        testPlanId);
        TestRun[] testRunArray = activeObjects.find(TestRun.class, query);
        if (testRunArray != null && testRunArray.length > 0) {
            for (TestRun testRun : testRunArray) {
                estimate += testRun.getEstimate() != null ? testRun.getEstimate() : 0;
            }
        }
        return estimate;
    }
    
    /**
     * Unlike getEstimate, there is no status filter: runs in aborted cycles and NOT_APPLICABLE
     * runs are included. A null effort counts as 0 and the total starts at 0.
     */
    public Long getEffort(Long testPlanId) {
        Long effort = 0l;
        Query query = Query.select().alias(TestCycle.class, "TC").alias(TestRun.class, "TR")
                .join(TestCycle.class, "TR.TEST_CYCLE_ID = TC.ID")
                .where("TC.TP_ID = ?", testPlanId);
        TestRun[] testRunArray = activeObjects.find(TestRun.class, query);
        if (testRunArray != null && testRunArray.length > 0) {
            for (TestRun testRun : testRunArray) {
                effort += testRun.getEffort() != null ? testRun.getEffort() : 0;
            }
        }
        return effort;
    }

    /**
     * The getTestRuns overloads, getTestRunIds and getTestRunDefects pass their arguments straight
     * to the helper, where the selecting queries live.
     */
    public List<TestRunOutputBean> getTestRuns(Long testPlanId, Long testCaseId) {

        return testRunManagerHelper.getTestRuns(testPlanId, testCaseId);

    }

    public List<TestRunOutputBean> getTestRuns(Long testPlanId, String tester) {

        return testRunManagerHelper.getTestRuns(testPlanId, tester);

    }

    public List<TestRunOutputBean> getTestRuns(Timestamp fromDate, Timestamp toDate, Long tcId) {

        return testRunManagerHelper.getTestRuns(fromDate, toDate, tcId);

    }

    public List<TestRunOutputBean> getTestRuns(Timestamp fromDate, Timestamp toDate, String tester) {

        return testRunManagerHelper.getTestRuns(fromDate, toDate, tester);

    }

    public List<Integer> getTestRunIds(Long testCaseId) {

        return testRunManagerHelper.getTestRunIds(testCaseId);
    }

    @Override
    public List<TestRunOutputBean> getTestRuns(Long testCaseId) {
        return testRunManagerHelper.getTestRuns(testCaseId);

    }

    @Override
    public Set<Long> getTestRunDefects(Long testCaseId) {
        return testRunManagerHelper.getTestRunDefects(testCaseId);
    }

    /**
     * Joins each run to its cycle and keeps runs of this test case whose cycle has TP_ID -1.
     * Results are ordered by run ID descending, newest first. No match gives an empty list.
     */
    @Override
    public List<TestRunOutputBean> getAdhocTestRuns(Long tcId) {
        log.debug("Retrieving Adhoc TestRuns for testcase with Id :" + tcId);
        List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
        Query query = Query.select()
                .join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
                .alias(TestCycle.class, "CYC")
                .where("TC_ID = ? AND CYC.TP_ID = ?", tcId, -1L)
                .order("ID DESC");
        TestRun[] tRuns = activeObjects.find(TestRun.class, query);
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
     * The end date is moved forward one calendar day so that executions later on the end day still
     * fall inside BETWEEN. For example, a range of midnight day 5 to midnight day 7 queries up to
     * midnight day 8. Only the local copy is replaced; the caller's Timestamp is not changed.
     */
    public List<TestRunOutputBean> getAdhocTestRunsBetweenRange(Timestamp startDate, Timestamp endDate) {
        log.debug("Retrieving all Adhoc TestRuns");
        Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        c.add(Calendar.DATE, 1);
        endDate = new Timestamp(c.getTimeInMillis());
        List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
        // The history join gives one row per history entry, so a run executed several times in the
        // range comes back several times. The query also keeps only runs whose cycle has TP_ID -1.
        Query query = Query.select()
                .join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
                .join(TestRunHistory.class, "TRH.TEST_RUN_ID = TRN.ID")
                .alias(TestCycle.class, "CYC")
                .alias(TestRun.class, "TRN")
                .alias(TestRunHistory.class, "TRH")
                .where("TP_ID = ?  AND TRH.EXECUTION_TIME BETWEEN ? AND ? ", -1L, startDate, endDate)
                .order("ID DESC");
        TestRun[] tRuns = activeObjects.find(TestRun.class, query);
        if (tRuns != null)
            log.debug("tRuns size : " + tRuns.length);
        // Tracks run IDs already turned into beans, so each run appears once, at the position of
        // its first occurrence in ID-descending order.
        Set<Integer> runIds = new HashSet<Integer>();
        if (tRuns != null && tRuns.length > 0) {

            for (TestRun tRun : tRuns) {
                log.debug("tRun id : " + tRun.getID());
                if (!runIds.contains(tRun.getID())) {
                    runIds.add(tRun.getID());
                    tRunBeans.add(new TestRunOutputBean(tRun));
                }
            }
        } else {
            log.debug("No test runs found!");
        }
        return tRunBeans;
    }

    /**
     * Returns every run whose cycle has TP_ID -1, newest run ID first, with no project or user
     * filter.
     */
    public List<TestRunOutputBean> getAllAdhocTestRuns() {
        log.debug("Retrieving all Adhoc TestRuns");
        List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
        Query query = Query.select().join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
                .alias(TestCycle.class, "CYC")
                .where("TP_ID = ?", -1L)
                .order("ID DESC");
        TestRun[] tRuns = activeObjects.find(TestRun.class, query);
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
     * Uses the same query as getAllAdhocTestRuns, then filters in memory by the project of each
     * run's test case. The context user is set on each bean before its test case is read. A null
     * projectId matches nothing, since Long.equals(null) is false.
     */
    public List<TestRunOutputBean> getAllAdhocTestRuns(Long projectId, ApplicationUser user) {
        log.debug("Retrieving all Adhoc TestRuns");
        List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
        Query query = Query.select().join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
                .alias(TestCycle.class, "CYC")
                .where("TP_ID = ?", -1L)
                .order("ID DESC");
        TestRun[] tRuns = activeObjects.find(TestRun.class, query);
        if (tRuns != null && tRuns.length > 0) {
            for (TestRun tRun : tRuns) {
                TestRunOutputBean runBean = new TestRunOutputBean(tRun);
                runBean.setContextUser(user);
                if (runBean.getTestCase().getProjectId().equals(projectId)) {
                    tRunBeans.add(runBean);
                }
            }
        } else {
            log.debug("No test runs found!");
        }
        return tRunBeans;
    }

    /**
     * A recordsLimit of 0 means no paging, and startRecord is then ignored. Otherwise, for
     * example, startRecord 20 with recordsLimit 10 returns the 21st to 30th runs in SEQUENCE
     * order.
     */
    public List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId, int startRecord, int recordsLimit) {
        log.debug("Retrieving TestRuns(shallow) for cycle with id :" + cycleId);
        List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
        Query query = null;
        if (recordsLimit == 0) {
            query = Query.select().where("TEST_CYCLE_ID = ?", cycleId).order("SEQUENCE ASC");
        } else {
            query = Query.select().where("TEST_CYCLE_ID = ?", cycleId).offset(startRecord).limit(recordsLimit)
                    .order("SEQUENCE ASC");
        }
        TestRun[] testRuns = activeObjects.find(TestRun.class, query);
        if (testRuns != null && testRuns.length > 0) {
            for (TestRun tRun : testRuns) {
                tRunBeans.add(new TestRunOutputBean(tRun));
            }
        }
        return tRunBeans;
    }

    /**
     * Returns the first run of this test case in the cycle by sequence, but only when the cycle is
     * neither "Aborted" nor "Draft"; otherwise it returns null. All matches share one cycle, so
     * checking the first run's cycle covers them all.
     */
    public TestRunOutputBean getTestRunsOfCycle(Integer cycleId, Long tcId) {
        log.debug("Retrieving TestRuns(shallow) for cycle with id :" + cycleId);
        Query query = Query.select().where("TEST_CYCLE_ID = ? and TC_ID = ?", cycleId, tcId).order("SEQUENCE ASC");
        TestRun[] testRuns = activeObjects.find(TestRun.class, query);
        if (testRuns != null && testRuns.length > 0 && !"Aborted".equals(testRuns[0].getTestCycle().getStatus()) && !"Draft".equals(testRuns[0].getTestCycle().getStatus())) {
            return new TestRunOutputBean(testRuns[0]);
        } else {
            return null;
        }
    }

    /**
     * Tester names are compared exactly in the query, and no paging is applied.
     */
    public List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId, String tester) {
        log.debug("Retrieving TestRuns(shallow) for cycle with id :" + cycleId);
        List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
        Query query = null;
        query = Query.select().where("TEST_CYCLE_ID = ? and TESTER_NAME = ?", cycleId, tester).order("SEQUENCE ASC");
        TestRun[] testRuns = activeObjects.find(TestRun.class, query);
        if (testRuns != null && testRuns.length > 0) {
            for (TestRun tRun : testRuns) {
                tRunBeans.add(new TestRunOutputBean(tRun));
            }
        }
        return tRunBeans;
    }

    /**
     * Passing 0 for both paging values returns the whole cycle in sequence order.
     */
    public List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId) {

        return getTestRunsOfCycle(cycleId, 0, 0);
    }

    /**
     * The tester id is always overwritten with userId, including null. The tester name is touched
     * only for a non-null id: it becomes the matching username, or null when no user has that id.
     * A null userId clears the id but leaves the previous name in place.
     */
    @Override
    public void assignTestRun(Integer tRunId, Long userId) {
        log.debug("Assigning TestRun with id :" + tRunId + ", with tester :" + userId);
        TestRun tRun = getTestRunEntity(tRunId);
        if (tRun != null) {
            if (userId != null) {
                Optional<ApplicationUser> userOption = ComponentAccessor
                        .getUserManager().getUserById(userId);
                if (userOption != null) {
                    ApplicationUser user = userOption.orElse(null);
                    tRun.setTesterName(user != null ? user.getUsername() : null);
                }
            }
            tRun.setTesterId(userId);
            tRun.save();
            log.debug("Assigned!");
        } else {
            log.debug("TestRun doesnot exists with the given runId : " + tRunId);
        }
    }

    /**
     * The helper performs the deletion and whatever cleanup of dependent rows it does.
     */
    public void deleteTestRun(Integer tRunId) {
        log.debug("Deleting TestRun with id:" + tRunId);
        testRunManagerHelper.deleteTestRun(tRunId);
    }

    /**
     * Links a bug to the run as a whole and skips the link if one already exists. The duplicate
     * check looks only at run-level links, so a bug already linked to one of the run's steps can
     * still be linked here. The issue must be non-null, and the user must be non-null whenever
     * history is requested.
     */
    public void addTestRunBug(Integer tRunId, Issue issue, String remarks, boolean createHistory, ApplicationUser user) {
        log.debug("Adding bug with id :" + issue.getId() + " against the test run with id :" + tRunId);
        TestRun tRun = getTestRunEntity(tRunId);
        if (tRun != null) {
            TestRunBug trBug = getTestRunBug(tRun.getID(), issue.getId());
            if (trBug != null) {
                log.debug("Bug link already exists, skipping..");
                return;
            }
            activeObjects.create(TestRunBug.class, new DBParam("TEST_RUN_ID", tRunId), new DBParam("BUG_ID", issue.getId()));
            log.debug("Record successfully created!");
            if (createHistory)
                createTestRunHistoryForDefectUpdate(tRunId, "+ " + issue.getKey(), remarks, user);
        } else {
            log.warn("Error adding bug against the testrun! Invalid testRunId received : " + tRunId);
        }
    }

    /**
     * Restricts the search to run-level links through TEST_RUN_STEP_ID IS NULL. The lowest-ID row
     * is returned if duplicates exist.
     */
    private TestRunBug getTestRunBug(Integer testRunId, Long issueId) {
        log.debug("Retrieving testrun bug for runId :" + testRunId + " and issueId :" + issueId);
        TestRunBug[] trBugs = activeObjects.find(TestRunBug.class,
                Query.select().where("TEST_RUN_ID = ? AND BUG_ID = ? AND TEST_RUN_STEP_ID IS NULL ", testRunId, issueId)
                .order("ID ASC"));
        if (trBugs != null && trBugs.length > 0) {
            return trBugs[0];
        }
        return null;
    }

    /**
     * Deletes every link between the run and the bug, including step-level links, because the
     * query has no step filter. A "- " history row with no remarks is always written when
     * something was deleted, so the user must be non-null.
     */
    public void deleteTestRunBug(Integer tRunId, Integer runIterationId, Issue issue, ApplicationUser user) {
        log.debug("Deleting bug link with id :" + issue.getId() + " against the test run with id :" + tRunId);
        TestRunBug[] trBugs = activeObjects.find(TestRunBug.class,
                Query.select().where("TEST_RUN_ID = ? AND BUG_ID = ?", tRunId, issue.getId()));
        if (trBugs != null && trBugs.length > 0) {
            log.debug("Bug link found, deleting them");
            activeObjects.delete(trBugs);
            log.debug("Record successfully deleted!");
            createTestRunHistoryForDefectUpdate(tRunId, "- " + issue.getKey(), null, user);
        } else {
            log.debug("No bug link found for the received issueId :" + issue.getId() + " to test run id :" + tRunId);
        }
    }

    /**
     * Writes a history row of ACTIVITY_TYPE "Issue". Its ACTIVITY holds "+ KEY" or "- KEY", and
     * EXECUTOR_NAME and EXECUTOR_ID come from the given user.
     */
    private void createTestRunHistoryForDefectUpdate(Integer tRunId, String defectActivity, String remarks,
            ApplicationUser user) {
        log.debug("Creating a run history record for defect update on testrun :" + tRunId + " with activity value :"
                + defectActivity);
        activeObjects.create(TestRunHistory.class, new DBParam("TEST_RUN_ID", tRunId), new DBParam("ACTIVITY_TYPE", "Issue"),
                new DBParam("ACTIVITY", defectActivity), new DBParam("REMARKS", remarks),
                new DBParam("EXECUTOR_NAME", user.getName()), new DBParam("EXECUTOR_ID", user.getId()), new DBParam(
                        "EXECUTION_TIME", new Timestamp(System.currentTimeMillis())));
        log.debug("Record successfully created!");
    }

    /**
     * Step links also carry the run's id, so the run's bug list includes them. Links that have a
     * step are filtered out here, and the rest keep the order EntityComparator gives.
     */
    public List<Long> getTestRunBugIdsExcludingStepBugs(Integer tRunId) {
        log.debug("Getting the list of Bug Ids excluding step bugs associated with a test run :" + tRunId);
        TestRun tRun = getTestRunEntity(tRunId);
        List<Long> bugIds = new ArrayList<Long>();
        if (tRun != null) {
            TestRunBug[] tRunBugs = tRun.getTestRunBugs();
            if (tRunBugs != null && tRunBugs.length > 0) {
                Arrays.sort(tRunBugs, new EntityComparator());
                for (TestRunBug tRunBug : tRunBugs) {
                    if (tRunBug.getTestRunStep() == null) {
                        bugIds.add(tRunBug.getBugId());
                    }
                }
            } else {
                log.debug("No associated bugs for the test run :" + tRunId);
            }
        } else {
            log.warn("Invalid testRunId received for retrieving bugs: " + tRunId);
        }
        log.debug("Returning bug Ids : " + bugIds);
        return bugIds;
    }

    /**
     * Lists every bug linked to the step, in EntityComparator order. An unknown step id gives an
     * empty list.
     */
    public List<Long> getTestRunStepBugIds(Integer tRunStepId) {
        log.debug("Getting the list of Bug Ids for test run step with Id :" + tRunStepId);
        TestRunStep tRunStep = getTestRunStepEntity(tRunStepId);
        List<Long> bugIds = new ArrayList<Long>();
        if (tRunStep != null) {
            TestRunBug[] tRunBugs = tRunStep.getTestRunStepBugs();
            if (tRunBugs != null && tRunBugs.length > 0) {
                Arrays.sort(tRunBugs, new EntityComparator());
                for (TestRunBug tRunBug : tRunBugs) {
                    bugIds.add(tRunBug.getBugId());
                }
            } else {
                log.debug("No associated bugs for the test run step :" + tRunStepId);
            }
        } else {
            log.warn("Invalid testRunStepId received for retrieving bugs: " + tRunStepId);
        }
        log.debug("Returning bug Ids : " + bugIds);
        return bugIds;
    }

    private TestRunStep getTestRunStepEntity(Integer tRunStepId) {
        log.debug("Getting TestRunStep with id : " + tRunStepId);
        return activeObjects.get(TestRunStep.class, tRunStepId);
    }

    /**
     * Only checks that a row with this id exists.
     */
    public boolean isValidTestRun(Integer tRunId) {
        log.debug("Validating the test run with id : " + tRunId);
        TestRun tRun = getTestRunEntity(tRunId);
        if (tRun != null) {
            log.debug("Valid run Id");
            return true;
        } else {
            log.debug("Invalid run Id");
            return false;
        }
    }

    public boolean isValidTestRunStep(Integer tRunStepId) {
        log.debug("Validating the test run step with id : " + tRunStepId);
        TestRunStep tRunStep = getTestRunStepEntity(tRunStepId);
        if (tRunStep != null) {
            log.debug("Valid run step Id");
            return true;
        } else {
            log.debug("Invalid run step Id");
            return false;
        }
    }

    /**
     * Sets only the step's status. No history row is written and the parent run's status is not
     * recomputed.
     */
    public void updateTestRunStepStatus(Integer tRunStepId, String status) {
        log.debug("Updating TestrunStep with Id :" + tRunStepId + " with a new status : " + status);
        TestRunStep tRunStep = getTestRunStepEntity(tRunStepId);
        if (tRunStep != null) {
            tRunStep.setStatus(status);
            tRunStep.save();
            log.debug("TestRunStep successfully updated!");
        } else {
            log.warn("Record not found for the testrunStep with Id :" + tRunStepId);
        }
    }

    /**
     * Returns the stored text, or null when the step id is unknown.
     */
    public String updateTestRunStepResult(Integer tRunStepId, String actualResult) {
        log.debug("Updating ActualResult in the TestRunStep with id:" + tRunStepId);
        log.debug("Received actualResult : " + actualResult);
        TestRunStep tRunStep = getTestRunStepEntity(tRunStepId);
        if (tRunStep != null) {
            tRunStep.setActualResult(actualResult);
            tRunStep.save();
            log.debug("Record successfully updated!");
            return actualResult;
        } else {
            log.warn("Record not found for the testrunStep with Id :" + tRunStepId);
            return null;
        }
    }

    /**
     * Replaces the whole comment and returns it, or returns null when the run id is unknown.
     */
    public String updateTestRunComment(Integer tRunId, String comment) {
        log.debug("Update TestRunComment for the TestRun with id : " + tRunId);
        TestRun tRun = getTestRunEntity(tRunId);
        if (tRun != null) {
            tRun.setComment(comment);
            tRun.save();
            log.debug("Record successfully updated!");
            return comment;
        } else {
            log.warn("Record not found for the testrun with id :" + tRunId);
            return null;
        }
    }

    /**
     * A non-blank existing comment is kept and the new text is added on a new line with CRLF. For
     * example, "Step 1 ok" plus "Step 2 fail" gives "Step 1 ok\r\nStep 2 fail". A null or
     * whitespace-only comment is simply replaced. Only the appended text is returned.
     */
    public String appendTestRunComment(Integer tRunId, String comment) {
        log.debug("Append TestRunComment for the TestRun with id : " + tRunId);
        TestRun tRun = getTestRunEntity(tRunId);
        if (tRun != null) {
            String existingComment = tRun.getComment();
            if (existingComment != null && existingComment.trim().length() > 0) {
                tRun.setComment(new StringBuffer().append(existingComment).append("\r\n").append(comment).toString());
            } else {
                tRun.setComment(comment);
            }
            tRun.save();
            log.debug("Record successfully updated!");
            return comment;
        } else {
            log.warn("Record not found for the testrun with id :" + tRunId);
            return null;
        }
    }

    /**
     * The public form always records an "Issue" history row for the link.
     */
    @Override
    public void addTestRunStepBug(Integer tRunStepId, Issue issue, String remarks, ApplicationUser user) {
        addTestRunStepBug(tRunStepId, issue, remarks, true, user);
    }

    /**
     * The new link row carries both the step id and its parent run's id. That is why step bugs
     * also show up in the run's bug list, and the history row is written against the parent run.
     */
    private void addTestRunStepBug(Integer tRunStepId, Issue issue, String remarks, boolean createHistory, ApplicationUser user) {
        log.debug("Adding bug with id :" + issue.getId() + " against the test run step with id :" + tRunStepId);
        TestRunStep tRunStep = getTestRunStepEntity(tRunStepId);
        if (tRunStep != null) {
            TestRunBug trBug = getTestRunStepBug(tRunStepId, issue.getId());
            if (trBug != null) {
                log.debug("Bug link already exists for the step, skipping..");
                return;
            }
            activeObjects.create(TestRunBug.class, new DBParam("TEST_RUN_ID", tRunStep.getTestRun().getID()),
                    new DBParam("TEST_RUN_STEP_ID", tRunStepId), new DBParam("BUG_ID", issue.getId()));
            log.debug("Record successfully created!");
            if (createHistory) {
                createTestRunHistoryForDefectUpdate(tRunStep.getTestRun().getID(), "+ " + issue.getKey(), remarks, user);
            }
        } else {
            log.warn("Error adding bug against the testrunstep! Invalid testRunStepId received : " + tRunStepId);
        }
    }

    /**
     * Duplicate detection is scoped to the step, so the same bug may also be linked to other steps
     * or at run level.
     */
    private TestRunBug getTestRunStepBug(Integer tRunStepId, Long issueId) {
        log.debug("Retrieving testrun bug for runId :" + tRunStepId + " and issueId :" + issueId);
        TestRunBug[] trBugs = activeObjects.find(TestRunBug.class,
                Query.select().where("TEST_RUN_STEP_ID = ? AND BUG_ID = ?", tRunStepId, issueId).order("ID ASC"));
        if (trBugs != null && trBugs.length > 0) {
            return trBugs[0];
        }
        return null;
    }

    /**
     * After the links are deleted, the step is read again to find its parent run and its iteration
     * name. The iteration name becomes the history remarks, so the step and its iteration must
     * exist when a link was found.
     */
    public void deleteTestRunStepBug(Integer tRunStepId, Issue issue, ApplicationUser user) {
        log.debug("Deleting bug link with issue id :" + issue.getId() + " against the test run step with id :" + tRunStepId);
        TestRunBug[] trBugs = activeObjects.find(TestRunBug.class,
                Query.select().where("TEST_RUN_STEP_ID = ? AND BUG_ID = ?", tRunStepId, issue.getId()));
        Integer trBugId = 0;
        if (trBugs != null && trBugs.length > 0) {
            log.debug("Bug link found, deleting them");
            activeObjects.delete(trBugs);
            log.debug("Record sucessfully deleted!");
            TestRunStep testRunStep = getTestRunStepEntity(tRunStepId);
            createTestRunHistoryForDefectUpdate(testRunStep.getTestRun().getID(), "- " + issue.getKey(), testRunStep
                    .getTestRunIteration().getName(), user);
        } else {
            log.debug("No bug link found for the received issueId :" + issue.getId() + " to test run step id :" + tRunStepId);
        }

    }

    /**
     * The looked-up entity goes straight into the bean with no null check, so callers can confirm
     * the id first with isValidTestRunStep.
     */
    public TestRunStepOutputBean getTestRunStep(Integer tRunStepId) {
        log.debug("Getting TestRunStep with id : " + tRunStepId);
        TestRunStep testRunStep = getTestRunStepEntity(tRunStepId);
        return new TestRunStepOutputBean(testRunStep);
    }

    /**
     * History rows are sorted with EntityComparator before conversion. An unknown run or a run
     * without history gives an empty list.
     */
    public List<TestRunHistoryOutputBean> getTestRunHistory(Integer tRunId) {
        log.debug("Retrieving history of testrun with id:" + tRunId);
        TestRun tRun = getTestRunEntity(tRunId);
        List<TestRunHistoryOutputBean> tRunHistoryBeanList = new ArrayList<TestRunHistoryOutputBean>();
        if (tRun != null) {
            TestRunHistory[] tRunHistory = tRun.getTestRunHistory();
            if (tRunHistory != null && tRunHistory.length > 0) {
                Arrays.sort(tRunHistory, new EntityComparator());
                for (TestRunHistory tRunHistoryItem : tRunHistory) {
                    tRunHistoryBeanList.add(new TestRunHistoryOutputBean(tRunHistoryItem));
                }
            }
        }
        return tRunHistoryBeanList;
    }

    /**
     * Walks the plan's cycles in ID order, skipping "Aborted" and "Draft" ones, and adds each
     * cycle's runs sorted with EntityComparator. The result is therefore grouped by cycle.
     */
    public List<TestRunOutputBean> getTestRunsForReport(Long tpId) {
        log.debug("Retrieving test runs for the testplan with id:" + tpId);
        TestCycle[] tCycles = getCycleEntities(tpId);
        List<TestRunOutputBean> testRunBeans = new ArrayList<TestRunOutputBean>();
        if (tCycles != null && tCycles.length > 0) {
            for (TestCycle tCycle : tCycles) {
                if(!"Aborted".equals(tCycle.getStatus()) && !"Draft".equals(tCycle.getStatus())){
                TestRun[] tRuns = tCycle.getTestRuns();
                if (tRuns != null && tRuns.length > 0) {
                    Arrays.sort(tRuns, new EntityComparator());
                    for (TestRun tRun : tRuns) {
                        TestRunOutputBean testRunBean = new TestRunOutputBean(tRun);
                        testRunBeans.add(testRunBean);
                    }
                }
            }
            }
        }
        return testRunBeans;
    }

    private TestCycle[] getCycleEntities(Long tpIssueId) {
        return activeObjects.find(TestCycle.class, Query.select().where("TP_ID = ?", tpIssueId).order("ID ASC"));
    }

    /**
     * The row is created first because its ID is what the helper uses to store the file. If
     * writing the file throws UncheckedIOException, the row is deleted and the exception rethrown,
     * so no row is left without its file.
     */
    public TestRunAttachmentOutputBean addTestRunAttachment(Integer tRunId, AttachmentFile attachmentFile) {
        log.debug("Adds a new attachment:" + attachmentFile + " to the test run with id:" + tRunId);
        TestRunAttachment trAttachment = activeObjects.create(TestRunAttachment.class, new DBParam("TEST_RUN_ID", tRunId),
                new DBParam("FILE_NAME", attachmentFile.getName()), new DBParam("MIME_TYPE", attachmentFile.getMimeType()));
        AttachmentHelper attachmentHelper = new AttachmentHelper();
        try {
            attachmentHelper.createAttachment(trAttachment.getID(), attachmentFile);
        } catch (UncheckedIOException e) {
            activeObjects.delete(trAttachment);
            throw e;
        }
        return new TestRunAttachmentOutputBean(trAttachment);
    }

    /**
     * The attachment row carries both the step id and the parent run id. The step is dereferenced
     * to get its run, so the step id must exist.
     */
    public TestRunAttachmentOutputBean addTestRunStepAttachment(Integer tRunStepId, AttachmentFile attachmentFile) {
        log.debug("Adds a new attachment:" + attachmentFile + " to the test run with id:" + tRunStepId);
        TestRunStep tRunStep = getTestRunStepEntity(tRunStepId);
        TestRunAttachment trAttachment = activeObjects.create(TestRunAttachment.class,
                new DBParam("TEST_RUN_ID", tRunStep.getTestRun().getID()), new DBParam("TEST_RUN_STEP_ID", tRunStepId),
                new DBParam("FILE_NAME", attachmentFile.getName()), new DBParam("MIME_TYPE", attachmentFile.getMimeType()));
        AttachmentHelper attachmentHelper = new AttachmentHelper();
        try {
            attachmentHelper.createAttachment(trAttachment.getID(), attachmentFile);
        } catch (UncheckedIOException e) {
            activeObjects.delete(trAttachment);
            throw e;
        }
        return new TestRunAttachmentOutputBean(trAttachment);
    }

    @Override
    public TestRunAttachmentOutputBean getTestRunAttachment(Integer attachmentId) {
        log.debug("Retreiving attachment details with ID:" + attachmentId);
        TestRunAttachment trAttachment = getTestRunAttachmentEntity(attachmentId);
        if (trAttachment != null) {
            return new TestRunAttachmentOutputBean(trAttachment);
        }
        return null;
    }

    private TestRunAttachment getTestRunAttachmentEntity(Integer attachmentId) {
        log.debug("Retrieving attachment entity for id:" + attachmentId);
        return activeObjects.get(TestRunAttachment.class, attachmentId);

    }

    /**
     * Only the database row is removed here. reloadTestRun is the method in this class that also
     * calls removeFile for stored files.
     */
    public void removeAttachment(Integer attachmentId) {
        log.debug("Removing attachment entry for id:" + attachmentId);
        TestRunAttachment trAttachment = getTestRunAttachmentEntity(attachmentId);
        if (trAttachment != null) {
            activeObjects.delete(trAttachment);
        } else {
            log.warn("Attachment entry doesn't exist for id:" + attachmentId);
        }
    }

    /**
     * Returns the run's attachment rows in EntityComparator order, or an empty list for an unknown
     * run.
     */
    public List<TestRunAttachmentOutputBean> getTestRunAttachments(Integer tRunId) {
        log.debug("Retrieving attachment list for the test run:" + tRunId);
        TestRun tRun = getTestRunEntity(tRunId);
        List<TestRunAttachmentOutputBean> tRunAttachmentBeanList = new ArrayList<TestRunAttachmentOutputBean>();
        if (tRun != null) {
            TestRunAttachment[] trAttachments = tRun.getTestRunAttachments();
            if (trAttachments != null && trAttachments.length > 0) {
                Arrays.sort(trAttachments, new EntityComparator());
                for (TestRunAttachment trAttachment : trAttachments) {
                    tRunAttachmentBeanList.add(new TestRunAttachmentOutputBean(trAttachment));
                }
            }
        }
        log.debug("Returning attachment list :" + tRunAttachmentBeanList);
        return tRunAttachmentBeanList;
    }

    /**
     * Same as the run version, but reads the attachments related to the step.
     */
    public List<TestRunAttachmentOutputBean> getTestRunStepAttachments(Integer tRunStepId) {
        log.debug("Retrieving attachment list for the test run step:" + tRunStepId);
        TestRunStep tRunStep = getTestRunStepEntity(tRunStepId);
        List<TestRunAttachmentOutputBean> tRunAttachmentBeanList = new ArrayList<TestRunAttachmentOutputBean>();
        if (tRunStep != null) {
            TestRunAttachment[] trAttachments = tRunStep.getTestRunAttachments();
            if (trAttachments != null && trAttachments.length > 0) {
                Arrays.sort(trAttachments, new EntityComparator());
                for (TestRunAttachment trAttachment : trAttachments) {
                    tRunAttachmentBeanList.add(new TestRunAttachmentOutputBean(trAttachment));
                }
            }
        }
        log.debug("Returning attachment list :" + tRunAttachmentBeanList);
        return tRunAttachmentBeanList;
    }

    /**
     * Open means status NOT_TESTED or BLOCKED on a run whose tester id is the given user's id.
     * Results are ordered by cycle id, and the user must be non-null.
     */
    public List<TestRunOutputBean> getMyOpenRuns(ApplicationUser user) {
        log.debug("Retrieving test runs that are Open assigned to me");
        TestRun[] tRuns = activeObjects.find(TestRun.class,
                Query.select().where("TESTER_ID = ? AND (STATUS = ? OR STATUS = ?)", user.getId(), TestRunStatusEnum.NOT_TESTED.getName(),TestRunStatusEnum.BLOCKED.getName())
                .order("TEST_CYCLE_ID ASC"));
        List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
        if (tRuns != null && tRuns.length > 0) {
            for (TestRun tRun : tRuns) {
                tRunBeans.add(new TestRunOutputBean(tRun));
            }
        }
        log.debug("Returning runs :" + tRunBeans);
        return tRunBeans;
    }

    /**
     * Returns false both for an unknown cycle and for a cycle without runs.
     */
    @Override
    public boolean hasTestRuns(Integer cycleId) {
        log.debug("Checking if Cycle has test runs:" + cycleId);
        TestCycle tCycle = getCycleEntity(cycleId);
        if (tCycle != null) {
            TestRun[] tRuns = tCycle.getTestRuns();
            if (tRuns != null && tRuns.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null instead of a bean when the step id is unknown.
     */
    @Override
    public AutomationRunStepOutputBean getAutomationRunStep(Integer automationRunStepId) {
        log.debug("Getting automation run step for id:" + automationRunStepId);
        AutomationRunStep aRunStep = getAutomationRunStepEntity(automationRunStepId);
        if (aRunStep != null) {
            return new AutomationRunStepOutputBean(aRunStep);
        }
        return null;
    }

    /**
     * Joins steps to their automation app and keeps steps whose app has the given type and whose
     * execution state equals RUNNING's value, in step ID order.
     */
    @Override
    public List<AutomationRunStepOutputBean> getExecutingAutomationRunSteps(String appType) {
        log.debug("Retrieving executing automation run steps:" + appType);
        Query query = Query.select().join(AutomationApp.class, "AUTOMATION_APP_ID = APP.ID")
                .alias(AutomationApp.class, "APP")
                .where("APP.APP_TYPE = ? AND EXECUTION_STATE = ?", appType, AutomationRunStepEnum.RUNNING.getValue())
                .order("ID ASC");
        AutomationRunStep[] aRunSteps = activeObjects.find(AutomationRunStep.class, query);
        List<AutomationRunStepOutputBean> aRunStepBeans = new ArrayList<AutomationRunStepOutputBean>();
        if (aRunSteps != null && aRunSteps.length > 0) {
            for (AutomationRunStep aRunStep : aRunSteps) {
                AutomationRunStepOutputBean aRunStepBean = new AutomationRunStepOutputBean(aRunStep);
                aRunStepBeans.add(aRunStepBean);
            }
        }
        return aRunStepBeans;
    }

    /**
     * Attaches the file to the step's parent run, not to the step, by reusing addTestRunAttachment
     * along with its rollback on file failure.
     */
    @Override
    public void addAutomationRunAttachment(Integer aRunStepId, AttachmentFile attachmentFile) {
        log.debug("Adds a new attachment:" + attachmentFile + " to the automation run step with id:" + aRunStepId);
        AutomationRunStep aRunStep = getAutomationRunStepEntity(aRunStepId);
        if (aRunStep != null) {
            addTestRunAttachment(aRunStep.getTestRun().getID(), attachmentFile);
        } else {
            log.debug("Invalid automation run step Id received :" + aRunStepId);
        }
    }

    @Override
    public boolean refreshTestRuns(Integer testCycleId) {
        return testRunManagerHelper.refreshTestRuns(testCycleId);
    }

    /**
     * Appends the comment to the parent run using the CRLF joining rules of appendTestRunComment.
     */
    @Override
    public void addAutomationRunComment(Integer aRunStepId, String comment) {
        log.debug("Appends comment:" + comment + " to the automation run step with id:" + aRunStepId);
        AutomationRunStep aRunStep = getAutomationRunStepEntity(aRunStepId);
        if (aRunStep != null) {
            appendTestRunComment(aRunStep.getTestRun().getID(), comment);
        } else {
            log.debug("Invalid automation run step Id received :" + aRunStepId);
        }
    }

    @Override
    public Integer getTestRunType(Integer runId) {
        log.debug("Retrieving run type for run with ID :" + runId);
        TestRun tRun = getTestRunEntity(runId);
        if (tRun != null) {
            return tRun.getType();
        }
        return null;
    }

    /**
     * Returns steps only for manual runs, sorted with EntityComparator. Unknown or non-manual runs
     * get Collections.emptyList(), which cannot be modified. getType() is compared with equals, so
     * a run's type must be non-null here.
     */
    @Override
    public List<TestRunStepOutputBean> getTestRunSteps(Integer runId) {
        log.debug("Retrieving TestRunSteps for runId:" + runId);
        TestRun tRun = getTestRunEntity(runId);
        if (tRun != null && tRun.getType().equals(TestRunTypeEnum.MANUAL.getValue())) {
            TestRunStep[] tRunSteps = tRun.getTestRunSteps();
            List<TestRunStepOutputBean> tRunStepBeanList = new ArrayList<TestRunStepOutputBean>();
            if (tRunSteps != null && tRunSteps.length > 0) {
                Arrays.sort(tRunSteps, new EntityComparator());
                for (TestRunStep tRunStep : tRunSteps) {
                    TestRunStepOutputBean tRunStepBean = new TestRunStepOutputBean(tRunStep);
                    tRunStepBeanList.add(tRunStepBean);
                }
            }
            return tRunStepBeanList;
        }
        return Collections.emptyList();
    }

    /**
     * Mirror of getTestRunSteps for automation runs: only runs whose type equals AUTOMATION's
     * value return their automation steps.
     */
    @Override
    public List<AutomationRunStepOutputBean> getAutomationRunSteps(Integer runId) {
        log.debug("Retrieving AutomationRunSteps for runId:" + runId);
        TestRun tRun = getTestRunEntity(runId);
        if (tRun != null && tRun.getType().equals(TestRunTypeEnum.AUTOMATION.getValue())) {
            AutomationRunStep[] aRunSteps = tRun.getAutomationRunSteps();
            List<AutomationRunStepOutputBean> aRunStepBeanList = new ArrayList<AutomationRunStepOutputBean>();
            if (aRunSteps != null && aRunSteps.length > 0) {
                Arrays.sort(aRunSteps, new EntityComparator());
                for (AutomationRunStep aRunStep : aRunSteps) {
                    AutomationRunStepOutputBean aRunStepBean = new AutomationRunStepOutputBean(aRunStep);
                    aRunStepBeanList.add(aRunStepBean);
                }
            }
            return aRunStepBeanList;
        }
        return Collections.emptyList();
    }

    /**
     * Unlike getTestRunBugIdsExcludingStepBugs, this keeps links made on the run's steps as well
     * as run-level links.
     */
    @Override
    public List<Long> getTestRunBugIds(Integer tRunId) {
        log.debug("Getting the list of Bug Ids associated with a test run :" + tRunId);
        TestRun tRun = getTestRunEntity(tRunId);
        List<Long> bugIds = new ArrayList<Long>();
        if (tRun != null) {
            TestRunBug[] tRunBugs = tRun.getTestRunBugs();
            if (tRunBugs != null && tRunBugs.length > 0) {
                Arrays.sort(tRunBugs, new EntityComparator());
                for (TestRunBug tRunBug : tRunBugs) {
                    bugIds.add(tRunBug.getBugId());
                }
            } else {
                log.debug("No associated bugs for the test run :" + tRunId);
            }
        } else {
            log.warn("Invalid testRunId received for retrieving bugs: " + tRunId);
        }
        log.debug("Returning bug Ids : " + bugIds);
        return bugIds;
    }
    /**
     * The helper sends the assignment notifications for the listed runs.
     */
    @Override
	public void notifyTestRunAssignment(List<Integer> tRunIds) {
		testRunManagerHelper.notifyTestRunAssignment(tRunIds);
	}
}
