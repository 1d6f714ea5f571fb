/*
 * Deletes Synapse's Active Objects rows when a bug, requirement, test case, test plan or project
 * is removed, and can wipe every custom table through cleanALL. Each method finds rows by an id
 * column, then deletes the dependent rows it can reach through entity getters before the rows that
 * own them. Test runs are removed through deleteTestRunRelations, which cleanTestRunReference and
 * cleanALL share; cleanTestCycle repeats the same sequence inline. The public methods do not call
 * each other, so callers set the order. For one test case, cleanTestStepParams must run before
 * cleanTestStep.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapse.ao.AutomationStep;
import com.zalviria.synapse.ao.TestCaseDetails;
import com.zalviria.synapse.ao.TestCycle;
import com.zalviria.synapse.ao.TestIteration;
import com.zalviria.synapse.ao.TestParam;
import com.zalviria.synapse.ao.TestPlanMember;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.ao.TestRunBug;
import com.zalviria.synapse.ao.TestRunHistory;
import com.zalviria.synapse.ao.TestRunIteration;
import com.zalviria.synapse.ao.TestStep;
import com.zalviria.synapse.ao.TestSuite;
import com.zalviria.synapse.ao.TestSuiteLabel;
import com.zalviria.synapse.ao.TestSuiteMember;
import com.zalviria.synapse.ao.TestcaseReqLink;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.manager.CleanupManager;
import com.zalviria.synapserm.ao.ReqRelation;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class DefaultCleanupManager implements CleanupManager {

	private static final Logger log = Logger.getLogger(DefaultCleanupManager.class);
	
	private final ActiveObjects activeObject;
	
	public DefaultCleanupManager(ActiveObjects activeObject){
		this.activeObject = activeObject;
	}

	@Override
	public void cleanTestRunBug(Long bugId) {
		log.debug("Cleaning up test run bug for bug id:"+bugId);
		// Deletes every run-bug link for this bug id in one call; the test runs themselves are
		// untouched.
		TestRunBug []trBugs = activeObject.find(TestRunBug.class,Query.select().where("BUG_ID = ?",new Object[]{bugId}));
		if(trBugs != null && trBugs.length > 0){
			activeObject.delete(trBugs);
			log.debug("Successfully cleanedup test run bug");
		}
	}

	@Override
	public void cleanTestCaseReqLinkByRequirement(Long requirementId) {
		log.debug("Cleaning up testcase to requirement link for requirement :"+requirementId);
		TestcaseReqLink[] tcrLinks = activeObject.find(TestcaseReqLink.class,Query.select().where("REQ_ID = ?",new Object[]{requirementId}));
		if(tcrLinks != null && tcrLinks.length >0 ){
			activeObject.delete(tcrLinks);
			log.debug("Successfully cleanedup testcase to Requirement links");
		}
	}
	
	@Override
	public void cleanRequirementLink(Long requirementId) {
		log.debug("Cleaning up requirement hierarchy links for requirement :"+requirementId);
		// Matches the requirement on either side of a link, so links to its parents and to its
		// children both go.
		ReqRelation[] reqLinks = activeObject.find(ReqRelation.class,Query.select().where("PARENT = ? OR CHILD = ?",new Object[]{requirementId,requirementId}));
		if(reqLinks != null && reqLinks.length >0 ){
			activeObject.delete(reqLinks);
			log.debug("Successfully cleanedup requirement hierarchy links");
		}
	}

	@Override
	public void cleanTestCaseReqLinkByTestCase(Long testcaseId) {
		log.debug("Cleaning up testcase to requirement link for testcase :"+testcaseId);
		TestcaseReqLink[] tcrLinks = activeObject.find(TestcaseReqLink.class,Query.select().where("TC_ID = ?",new Object[]{testcaseId}));
		if(tcrLinks != null && tcrLinks.length >0 ){
			activeObject.delete(tcrLinks);
			log.debug("Successfully cleanedup testcase to Requirement links");
		}
	}

	@Override
	public void cleanTestStepParams(Long testCaseId) {
		log.debug("Cleaning up Test params for testcase :"+testCaseId);
		// Each iteration's params are deleted before the iterations, since the params are reached
		// only through the iteration's getter.
		TestIteration[] testIterations = activeObject.find(TestIteration.class,Query.select().where("TEST_CASE = ? ", new Object[]{testCaseId}));
		if(testIterations != null && testIterations.length > 0){
			for(TestIteration testIteration : testIterations){
				activeObject.delete(testIteration.getIterationParams());
			}
			activeObject.delete(testIterations);
		}
		// Only the first details row for the test case is used. Its steps stay in place and only
		// their params are removed. cleanTestStep later deletes the steps without their params,
		// and after that the params could no longer be reached through the steps.
		TestCaseDetails[] testCaseDetails = activeObject.find(TestCaseDetails.class,Query.select().where(" TC_ID = ?", new Object[]{testCaseId}));
		if(testCaseDetails != null && testCaseDetails.length > 0){
			TestStep[] testSteps = testCaseDetails[0].getTestSteps();
			if(testSteps != null && testSteps.length > 0){
				for(TestStep testStep : testSteps){
					activeObject.delete(testStep.getTestStepParams());
				}
			}
		}
	}

	@Override
	public void cleanTestStep(Long testcaseId) {
		log.debug("Cleaning up teststep for testcase :"+testcaseId);
		TestCaseDetails []tcDetailsArr = activeObject.find(TestCaseDetails.class,Query.select().where("TC_ID = ?",new Object[]{testcaseId}));
		if(tcDetailsArr != null && tcDetailsArr.length > 0){
			// The automation steps and manual steps of each details row are deleted before the
			// details rows they belong to.
			for(TestCaseDetails tcDetails : tcDetailsArr){
				activeObject.delete(tcDetails.getAutomationSteps());
				activeObject.delete(tcDetails.getTestSteps());
			}
			activeObject.delete(tcDetailsArr);
			log.debug("Successfully cleanedup teststeps");
		}
	}

	@Override
	public void cleanTestPlanMembersByTestCase(Long testcaseId) {
		log.debug("Cleaning up testplan members where testcase :"+testcaseId);
		TestPlanMember[] tpMembers = activeObject.find(TestPlanMember.class,Query.select().where("TC_ID = ?",new Object[]{testcaseId}));
		if(tpMembers != null && tpMembers.length >0 ){
			activeObject.delete(tpMembers);
			log.debug("Successfully cleanedup testplan members");
		}
	}

	@Override
	public void cleanTestRunReference(Long testcaseId) {
		log.debug("Cleaning up testrun references for testcase:"+testcaseId);
		// Runs in a cycle whose plan id is -1, or whose cycle status is exactly "Draft", are
		// deleted with all their dependents. Runs in any other cycle are kept and detached by
		// setting TC_ID to -1. For example, a run in a cycle of plan 7 with a status other than
		// Draft keeps its row, history and bugs, now with tcId -1.
		TestRun[] tRuns = activeObject.find(TestRun.class, Query.select().where("TC_ID = ?", new Object[]{testcaseId}));
		if(tRuns != null && tRuns.length > 0){
			for(TestRun tRun : tRuns){
				if((tRun.getTestCycle().getTpId()) == -1){
					deleteTestRunRelations(tRun);
				} else {
					TestCycle testCycle = tRun.getTestCycle();
					if(testCycle!=null && "Draft".equals(testCycle.getStatus())){
						deleteTestRunRelations(tRun);
					} else {
						tRun.setTcId(-1L);
						tRun.save();
					}
				}
			}
			log.debug("Successfully updated testrun references");
		}
	}	
	
	/**
	 * Deletes a run from the bottom up: history, bugs, attachments, each iteration's param values,
	 * steps, automation steps, iterations, then the run itself. The iterations are read once into
	 * a local so their param values can be reached before the iterations are deleted.
	 */
	private void deleteTestRunRelations(TestRun tRun) {
		activeObject.delete(tRun.getTestRunHistory());
		activeObject.delete(tRun.getTestRunBugs());
		activeObject.delete(tRun.getTestRunAttachments());
		TestRunIteration[] runIteartions = tRun.getTestRunIterations();
		if(runIteartions != null && runIteartions.length > 0){
			for(TestRunIteration iteration : runIteartions){
				activeObject.delete(iteration.getRunParamValues());
			}
		}
		activeObject.delete(tRun.getTestRunSteps());
		activeObject.delete(tRun.getAutomationRunSteps());
		activeObject.delete(runIteartions);	
		activeObject.delete(tRun);
	}
	
	@Override
	public void cleanTestSuiteMember(Long testcaseId) {
		log.debug("Cleaning up testsuite member for testcase:"+testcaseId);
		// Filters on the TESTCASE member type as well as the id, so suite members of another type
		// that share the same numeric id are kept.
		TestSuiteMember[] tsMembers = activeObject.find(TestSuiteMember.class, Query.select()
				.where("MEMBER_TYPE = ? AND MEMBER_ID = ?",
						new Object[]{TestSuiteMemberTypeEnum.TESTCASE.getValue(),testcaseId}));
		if(tsMembers != null && tsMembers.length > 0){
			activeObject.delete(tsMembers);
			log.debug("Successfully cleaned testsuite members");
		}
	}

	@Override
	public void cleanTestPlanMembersByTestPlan(Long testplanId) {
		log.debug("Cleaning up testplan members where testplan :"+testplanId);
		TestPlanMember[] tpMembers = activeObject.find(TestPlanMember.class,Query.select().where("TP_ID = ?",new Object[]{testplanId}));
		if(tpMembers != null && tpMembers.length >0 ){
			activeObject.delete(tpMembers);
			log.debug("Successfully cleanedup testplan members");
		}
	}

	@Override
	public void cleanTestCycle(Long testplanId) {
		log.debug("Cleaning up testcycle for testplan :"+testplanId);
		// Repeats the deleteTestRunRelations sequence inline, but each cycle's runs are deleted
		// together in one batch after all their dependents. The cycles themselves go last, once
		// their runs are gone.
		TestCycle[] tCycles = activeObject.find(TestCycle.class,Query.select().where("TP_ID = ?",new Object[]{testplanId}));
		if(tCycles != null && tCycles.length > 0){
			for(TestCycle tCycle : tCycles){
				TestRun[] tRuns = tCycle.getTestRuns();
				if(tRuns != null && tRuns.length > 0){
					for(TestRun tRun : tRuns){
						activeObject.delete(tRun.getTestRunHistory());
						activeObject.delete(tRun.getTestRunBugs());
						activeObject.delete(tRun.getTestRunAttachments());
						TestRunIteration[] runIteartions = tRun.getTestRunIterations();
						if(runIteartions != null && runIteartions.length > 0){
							for(TestRunIteration iteration : runIteartions){
								activeObject.delete(iteration.getRunParamValues());
							}
						}
						activeObject.delete(tRun.getTestRunSteps());
						activeObject.delete(tRun.getAutomationRunSteps());
						activeObject.delete(runIteartions);
					}
				}
				activeObject.delete(tRuns);
			}
			activeObject.delete(tCycles);
			log.debug("Successfully cleaned up test cycles");
		}
	}
	
	@Override
	public void cleanTestSuite(Long projectId) {
		log.debug("Cleaning up testsuites for project with id:"+projectId);
		// Each suite's labels and members are deleted before the suites.
		TestSuite[] testSuites = activeObject.find(TestSuite.class,Query.select().where("PROJECT_ID = ?", new Object[]{projectId}));
		if(testSuites != null && testSuites.length > 0){
			for(TestSuite testSuite : testSuites){
				activeObject.delete(testSuite.getLabels());
				activeObject.delete(testSuite.getMembers());
			}
			activeObject.delete(testSuites);
		}
	}
	
	@Override
	public void cleanTestParams(Long projectId) {
		log.debug("Cleaning up Test params for project with id:"+projectId);
		// Only params with SCOPE 0 whose SCOPE_REF_ID equals the project id are taken, and each
		// param's values are deleted before the param.
		TestParam[] testParams = activeObject.find(TestParam.class, Query.select().where(" SCOPE = 0 AND SCOPE_REF_ID = ?", new Object[]{projectId}));
		if(testParams!= null && testParams.length > 0){
			for(TestParam testParam : testParams){
				activeObject.delete(testParam.getTestParamValues());
			}
			activeObject.delete(testParams);
		}
	}

	@Override
	public void cleanALL() {
		log.debug("Cleans all Synapse data from its custom tables");
		// Clears tables in dependency order: suite labels and members before suites, runs before
		// cycles, iteration and step params before their iterations and steps, and steps and
		// automation steps before test case details. Run history and bugs are cleared table-wide
		// first, so the later deleteTestRunRelations calls find none of those rows left.
		TestSuiteLabel[] tsLabels = activeObject.find(TestSuiteLabel.class);
		if(tsLabels != null && tsLabels.length >0 ){
			log.debug("Cleaning TestSuiteLabel");
			activeObject.delete(tsLabels);
		}
		TestSuiteMember[] tsMembers = activeObject.find(TestSuiteMember.class);
		if(tsMembers != null && tsMembers.length > 0 ){
			log.debug("Cleaning TestSuiteMember");
			activeObject.delete(tsMembers);
		}
		TestSuite[] testSuites = activeObject.find(TestSuite.class);
		if(testSuites !=null && testSuites.length > 0){
			log.debug("Cleaning TestSuite");
			activeObject.delete(testSuites);
		}
		TestRunHistory[] trHistory = activeObject.find(TestRunHistory.class);
		if(trHistory !=null && trHistory.length > 0){
			log.debug("Cleaning TestRunHistory");
			activeObject.delete(trHistory);
		}
		TestRunBug[] trBugs = activeObject.find(TestRunBug.class);
		if(trBugs !=null && trBugs.length > 0){
			log.debug("Cleaning TestRunBug");
			activeObject.delete(trBugs);
		}
		TestRun[] testRuns = activeObject.find(TestRun.class);
		if(testRuns !=null && testRuns.length > 0){
			log.debug("Cleaning TestRun with its attachments, parameter values, steps and iterations");
			// Each run goes through deleteTestRunRelations, so its attachments, iteration param
			// values, steps, automation steps and iterations are removed with it rather than by a
			// table-wide sweep.
			for(TestRun testRun : testRuns){
				deleteTestRunRelations(testRun);
			}
		}
		TestCycle[] cycles = activeObject.find(TestCycle.class);
		if(cycles !=null && cycles.length > 0){
			log.debug("Cleaning TestCycle");
			activeObject.delete(cycles);
		}
		TestPlanMember[] tpMembers = activeObject.find(TestPlanMember.class);
		if(tpMembers !=null && tpMembers.length > 0){
			log.debug("Cleaning TestPlanMember");
			activeObject.delete(tpMembers);
		}		
		TestIteration[] testIterations = activeObject.find(TestIteration.class);
		if(testIterations != null && testIterations.length > 0){
			log.debug("Cleaning TestIteration");
			for(TestIteration testIteration : testIterations){
				activeObject.delete(testIteration.getIterationParams());
			}
			activeObject.delete(testIterations);
		}
		// Step params are deleted per step before the steps, and the steps before the
		// TestCaseDetails rows further down.
		TestStep[] testSteps = activeObject.find(TestStep.class);
		if(testSteps !=null && testSteps.length > 0){
			log.debug("Cleaning TestStep");
			for(TestStep testStep : testSteps){
				activeObject.delete(testStep.getTestStepParams());
			}
			activeObject.delete(testSteps);
		}
		AutomationStep[] automationSteps = activeObject.find(AutomationStep.class);
		if(automationSteps !=null && automationSteps.length > 0){
			log.debug("Cleaning AutomationStep");
			activeObject.delete(automationSteps);
		}
		TestCaseDetails[] tcDetails = activeObject.find(TestCaseDetails.class);
		if(tcDetails !=null && tcDetails.length > 0){
			log.debug("Cleaning TestCaseDetails");
			activeObject.delete(tcDetails);
		}
		TestcaseReqLink[] tcReqLinks = activeObject.find(TestcaseReqLink.class);
		if(tcReqLinks !=null && tcReqLinks.length > 0){
			log.debug("Cleaning TestcaseReqLink");
			activeObject.delete(tcReqLinks);
		}		
		// Requirement hierarchy links go last, after the test case to requirement links.
		ReqRelation[] reqRelations = activeObject.find(ReqRelation.class);
		if(reqRelations != null && reqRelations.length > 0 ){
			activeObject.delete(reqRelations);
		}
		log.debug("Cleaned");
	}
}
