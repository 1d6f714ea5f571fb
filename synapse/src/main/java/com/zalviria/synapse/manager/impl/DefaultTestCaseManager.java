/*
 * Keeps the stored data behind test case issues through ActiveObjects: manual test steps,
 * automation steps, one TestCaseDetails record per issue, and links between test case and
 * requirement issues. Step creation and the detail updates all go through
 * getTestCaseDetailsEntity, which finds the details row by issue id and creates a MANUAL one when
 * none exists, so callers never have to create it first. Step order lives in SEQUENCE columns
 * scoped by TEST_CASE_DETAILS_ID and is handed to the SequenceManager on creation and on
 * reordering. Entities that are read out are wrapped in output beans, and link queries return ids
 * in link-creation order.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.ao.AutomationApp;
import com.zalviria.synapse.ao.AutomationStep;
import com.zalviria.synapse.ao.TestCaseDetails;
import com.zalviria.synapse.ao.TestCycle;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.ao.TestStep;
import com.zalviria.synapse.ao.TestcaseReqLink;
import com.zalviria.synapse.bean.AutomationStepOuputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.helper.ChangeLogUtil;
import com.zalviria.synapse.manager.SequenceManager;
import com.zalviria.synapse.manager.TestCaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

/**
 * Default implementation of Test case related methods. For detailed description of the
 * available functions, please refer to interface.
 *
 */
public class DefaultTestCaseManager implements TestCaseManager {

	/**
	 * Every read, create, save and delete in this class goes through this ActiveObjects instance.
	 */
	private final ActiveObjects activeObjects;
	/**
	 * Supplies the next SEQUENCE value on creation and rewrites sequences on reorder; each call
	 * passes a TEST_CASE_DETAILS_ID parameter, so ordering is kept separately for each test case.
	 */
	private final SequenceManager sequenceManager;
	/**
	 * Several methods build their debug text only inside isDebugEnabled, so no StringBuilder work
	 * happens when debug logging is off.
	 */
	private static final Logger log = Logger.getLogger(DefaultTestCaseManager.class);

	/**
	 * Constructor - initialize the AO for accessibility
	 *
	 * @param activeObjects
	 * @param sequenceManager
	 */
	public DefaultTestCaseManager(ActiveObjects activeObjects, SequenceManager sequenceManager) {
		this.activeObjects = activeObjects;
		this.sequenceManager = sequenceManager;
	}

	/**
	 * Create the Test Step for the Test Case
	 *
	 */
	@Override
	public TestStepOutputBean createStep(Issue issue, String step, String stepData, String expectedResult){

		if(log.isDebugEnabled()){
			log.debug("Creating Teststep for issue : " + issue);
			StringBuilder builder = new StringBuilder();
			builder.append("Receiving values : ");
			builder.append("step :").append(step);
			builder.append(", expectedresult :").append(expectedResult);
			
			log.debug(builder.toString());
		}

		// If the issue has no details row yet, one of type MANUAL is created here, so adding the
		// first step to a new issue also creates its details.
		TestCaseDetails testCaseDetails = getTestCaseDetailsEntity(issue.getId());
		
		// The step stores both the details id and the issue id. SEQUENCE is the next value among
		// steps sharing this details id, which puts a new step after the existing ones, and
		// SEQ_BALANCER starts at 1.
		final TestStep createdStep = activeObjects.create(TestStep.class,
				new DBParam("TEST_CASE_DETAILS_ID", testCaseDetails.getID()),
				new DBParam("TC_ID", issue.getId()),
				new DBParam("STEP", step),
				new DBParam("STEP_DATA", stepData),
				new DBParam("EXPECTED_RESULT", expectedResult),
				new DBParam("SEQUENCE", sequenceManager.getNextSequence(TestStep.class,
						new DBParam("TEST_CASE_DETAILS_ID", testCaseDetails.getID()))),
				new DBParam("SEQ_BALANCER", 1));

		log.debug("Record successfully created!");

		// The bean wraps the entity that was just created, so the caller gets the new step's id
		// and sequence.
		return new TestStepOutputBean(createdStep);
	}		
	
	/**
	 * Adds an automation step to the issue's test case; appId is written as given into
	 * AUTOMATION_APP_ID together with the trigger key.
	 */
	@Override
	public void createAutomationStep(Issue issue, Integer appId, String triggerKey){
		
		if(log.isDebugEnabled()){
			log.debug("Creating automation Step for issue :" + issue);
			StringBuilder builder = new StringBuilder();
			builder.append("Receiving values : ");
			builder.append("appId:").append(appId);
			builder.append(" triggerKey:").append(triggerKey);
			log.debug(builder.toString());
		}
		
		// Missing details are created as MANUAL here as well; adding an automation step does not
		// change the stored type.
		TestCaseDetails testCaseDetails = getTestCaseDetailsEntity(issue.getId());
		
		// The sequence is counted among AutomationStep rows of the same details record, so
		// automation steps and manual steps each keep their own order.
		activeObjects.create(AutomationStep.class, new DBParam("TEST_CASE_DETAILS_ID", 
				testCaseDetails.getID()), new DBParam("AUTOMATION_APP_ID", appId), new DBParam("TRIGGER_KEY", triggerKey),
				new DBParam("SEQUENCE", sequenceManager.getNextSequence(AutomationStep.class,
						new DBParam("TEST_CASE_DETAILS_ID", testCaseDetails.getID()))),
				new DBParam("SEQ_BALANCER", 1));
		log.debug("Record successfully created!");
	}
	
	/**
	 * The new row holds only the issue id and the type; estimate, forecast, statuses and the
	 * automation identifier stay unset until the update methods below write them.
	 */
	private TestCaseDetails createTestCaseDetails(Long issueId, Integer type) {
		return activeObjects.create(
				TestCaseDetails.class, new DBParam("TC_ID",
						issueId), new DBParam("TYPE", type));
	}
	
	/** 
	 * Updates the Test Step for the Test Case
	 *
	 */
	@Override
	public TestStepOutputBean updateStep(Integer stepId, String step, String stepData, String expectedResult){
		if(log.isDebugEnabled()){
			log.debug("Updating Teststep with id : "+stepId);
			StringBuilder builder = new StringBuilder();
			builder.append("Receiving values : ");
			builder.append("step :").append(step);
			builder.append(", expectedresult :").append(expectedResult);
			builder.append(", step data: ").append(stepData);
			
			log.debug(builder.toString());
		}
		
		// All three fields are overwritten, so a null argument is stored as null rather than
		// keeping the old value.
		TestStep teststep =  activeObjects.get(TestStep.class, stepId);
		
		if(teststep != null){
			teststep.setStep(step);
			teststep.setExpectedResult(expectedResult);
			teststep.setStepData(stepData);
			
			// The setters only change the entity in memory; save writes them to the database.
			teststep.save();
			
			log.debug("Record successfully updated!");
			
			return new TestStepOutputBean(teststep);
		} else{
			log.debug("Record not found for the step Id : "+stepId);
			
			// A stepId with no row yields null instead of an exception, so callers must check the
			// result.
			return null;
		}
	}
	
	@Override
	public void updateAutomationStep(Integer automationStepId, Integer appId, String triggerKey){
		
		if(log.isDebugEnabled()){
			log.debug("Updating automation Step for Id :" + automationStepId);
			log.debug("Received values : " + "triggerKey:"+triggerKey);
		}
		
		// When no automation step has this id, the method returns without changing anything and
		// without telling the caller.
		AutomationStep automationStep = getAutomationStepEntity(automationStepId);
		
		if(automationStep != null){
			// The relation is set by fetching the AutomationApp entity for appId.
			automationStep.setAutomationApp(activeObjects.get(AutomationApp.class, appId));
			automationStep.setTriggerKey(triggerKey);
			automationStep.save();
		}
		
		log.debug("Record successfully updated!");
	}

	/**
	 * Deletes the Test Step
	 *
	 */
	@Override
	public void deleteStep(Integer stepId){
		
		log.debug("Deleting Teststep with Id : " + stepId);
		
		// Only the step row is removed; the SequenceManager is not called, so the remaining steps
		// keep their sequence values as they were.
		TestStep teststep = activeObjects.get(TestStep.class, stepId);
		
		if(teststep != null){
			activeObjects.delete(teststep);
			
			log.debug("Record successfully deleted");
		} else{
			log.debug("Record not found for the stepId : " + stepId);
		}
	}
	
	@Override
	public void deleteAutomationStep(Integer automationStepId){
		
		log.debug("Deleting AutomationStep with ID:" + automationStepId);		
		// As in deleteStep, the other automation steps keep their sequence values after the
		// delete.
		AutomationStep automationStep = getAutomationStepEntity(automationStepId);		
		if(automationStep != null){			
			activeObjects.delete(automationStep);
			log.debug("Successfully deleted");
		}else{
			log.debug("Record not found for the stepId : " + automationStepId);
		}
	}	
	
	/**
	 * Reorders the Test Step
	 *
	 */
	@Override
	public void reorderStep(Integer stepId, Integer referenceStepId){
		log.debug("Reordering Teststep with Id : " + stepId);
		
		TestStep step = getTestStep(stepId);
		
		if(step != null){
			// The scope is the step's own details id, so a step can only be moved among steps of
			// the same test case; how referenceStepId sets the new position is decided by the
			// SequenceManager.
			sequenceManager.updateSequence(TestStep.class, new DBParam("TEST_CASE_DETAILS_ID", step.getTestCaseDetails().getID()), stepId, referenceStepId);
			 log.debug("Reordering successfully done!");
		} else{
			log.debug("Record not found for the stepId : " + stepId);
		}
	}
	
	@Override
	public void reorderAutomationStep(Integer aStepId, Integer aReferenceStepId){
		
		log.debug("Reordering Teststep with Id : " + aStepId);
		
		AutomationStep step = getAutomationStepEntity(aStepId);
		
		if(step != null){
			// Same reordering as for manual steps, applied to AutomationStep rows of the same test
			// case.
			sequenceManager.updateSequence(AutomationStep.class, new DBParam("TEST_CASE_DETAILS_ID", step.getTestCaseDetails().getID()), aStepId, aReferenceStepId );
			 log.debug("Reordering successfully done!");
		} else{
			log.debug("Record not found for the stepId : " + aStepId);
		}
	}
	
	/**
	 * Returns the Test Step object for the Id
	 *
	 */
	private TestStep getTestStep(Integer stepId){
		
		log.debug("Getting Teststep object for id : "+ stepId);
		
		return activeObjects.get(TestStep.class, stepId);
	}
	
	/**
	 * Returns the Test Case Details for the Test Case, creating them if none exist
	 *
	 */
	private TestCaseDetails getTestCaseDetailsEntity(Long issueId){
		
		log.debug("Retrieving TestCaseDetails for issue :" + issueId);
		
		// If several rows share a TC_ID the first returned one is used; if none exist a MANUAL row
		// is created, so callers such as updateTestCaseType use the result without a null check.
		TestCaseDetails[] testCaseDetailsArr = activeObjects.find(TestCaseDetails.class, Query.select().where(
				"TC_ID = ?", issueId));
		
		if(testCaseDetailsArr != null && testCaseDetailsArr.length > 0){
			return testCaseDetailsArr[0];
		}
		
		return createTestCaseDetails(issueId, TestRunTypeEnum.MANUAL.getValue());
	}
	
	/**
	 * This overload is chosen by argument type: a Long is read as an issue id and an Integer as a
	 * test run id, so an issue id passed as Integer would be looked up as a run.
	 */
	private TestCaseDetails getTestCaseDetailsEntity(Integer runId){
		
		log.debug("Retrieving TestCaseDetails for issue :" + runId);
		
		// Joins runs to details on the shared issue id (TC_ID) and keeps only the given run, which
		// finds the details of the issue that the run tests.
		Query query = Query.select().alias(TestRun.class, "TR")
				.alias(TestCaseDetails.class, "TCD")
				.join(TestRun.class, "TR.TC_ID = TCD.TC_ID")
				.where("TR.ID = ?", runId);
		
		TestCaseDetails[] testCaseDetailsArr = activeObjects.find(TestCaseDetails.class, query);
		
		if(testCaseDetailsArr != null && testCaseDetailsArr.length > 0){
			return testCaseDetailsArr[0];
		}
		
		// With no details yet, the run is loaded to get its issue id and MANUAL details are
		// created; null comes back only when the run id has no row.
		TestRun testRun = activeObjects.get(TestRun.class, runId);
		if(testRun != null)
			return createTestCaseDetails(testRun.getTcId(), TestRunTypeEnum.MANUAL.getValue());
		else
			return null;
		
	}
	
	/**
	 * Returns the Test Case Details bean for the Test Case
	 *
	 */
	@Override
	public TestCaseDetailsOutputBean getTestCaseDetails(Long issueId){
		
		log.debug("Retrieving details for the testcase issue : " + issueId);
		
		// Because the Long overload creates missing details, reading the details of an issue that
		// had none also writes a new row.
		TestCaseDetails testCaseDetails = getTestCaseDetailsEntity(issueId);
		
		TestCaseDetailsOutputBean testCaseDetailsBean = null;
		
		if(testCaseDetails != null){
			testCaseDetailsBean = new TestCaseDetailsOutputBean(testCaseDetails);
		}else{
			log.debug("No TestCase details found for " + issueId);
		}
		
		log.debug("Returning TestCase Beans :" + testCaseDetailsBean);
		
		return testCaseDetailsBean;
	}
	
	/**
	 * Returns the Test Case Details bean for the Test Run - Overloaded method
	 *
	 */
	@Override
	public TestCaseDetailsOutputBean getTestCaseDetails(Integer runId){
		
		log.debug("Retrieving details for the test run : " + runId);
		
		// The run-based lookup returns null when the run does not exist, and the method then
		// returns a null bean.
		TestCaseDetails testCaseDetails = getTestCaseDetailsEntity(runId);
		
		TestCaseDetailsOutputBean testCaseDetailsBean = null;
		
		if(testCaseDetails != null){
			testCaseDetailsBean = new TestCaseDetailsOutputBean(testCaseDetails);
		}else{
			log.debug("No TestCase details found for " + runId);
		}
		
		log.debug("Returning TestCase Beans :" + testCaseDetailsBean);
		
		return testCaseDetailsBean;
	}
	
	@Override
	public TestStepOutputBean getStep(Integer testStepId){
		
		log.debug("Retrieving the Teststep for the given id issue : " + testStepId);
		
		TestStep testStep = activeObjects.get(TestStep.class, testStepId);
		
		if(testStep != null){
			TestStepOutputBean testStepBean = new TestStepOutputBean(testStep);
			// The parent test case's details are attached to the step bean, so callers get the
			// step and its test case in one call.
			TestCaseDetailsOutputBean testCaseDetailsBean = new TestCaseDetailsOutputBean(testStep.getTestCaseDetails());
			testStepBean.setTestCaseDetailsBean(testCaseDetailsBean);
			return testStepBean;
		}
		return null;
	}
	
	@Override
	public AutomationStepOuputBean getAutomationStep(Integer automationStepId){
		
		log.debug("Retrieving automation step for id:" + automationStepId);
		
		AutomationStep automationStep = getAutomationStepEntity(automationStepId);
		
		if(automationStep != null){
			return new AutomationStepOuputBean(automationStep);
		}
		
		return null;
	}
	
	private AutomationStep getAutomationStepEntity(Integer automationStepId){
		log.debug("Retreiving automation step entity for id :" + automationStepId );
		return activeObjects.get(AutomationStep.class, automationStepId);
	}
	
	/** 
	 * Clone the Test Steps from one Test Case to another
	 *
	 */
	@Override
	public void cloneSteps(Issue originalIssue, Issue clonedIssue){
	
		log.debug("Cloning Teststeps from issue : " + originalIssue + " to issue : " + clonedIssue);
		
		// Reading the original's details goes through the creating lookup, so an original with no
		// details gets a MANUAL row and its manual steps (if any) are copied.
		TestCaseDetailsOutputBean tcDetails = getTestCaseDetails( originalIssue.getId() );
		
		// Only MANUAL copies manual steps; every other type takes the else branch and copies
		// automation steps.
		if(tcDetails != null && TestRunTypeEnum.MANUAL.equals(tcDetails.getType())){
		
			List<TestStepOutputBean> originalIssueSteps = tcDetails.getTestSteps();
			
			if(originalIssueSteps != null) {
			
				log.debug("No. of steps being cloned : " + originalIssueSteps.size());
				
				// Each step is recreated through createStep on the cloned issue, so the copies get
				// new ids and sequences appended after any steps the clone already has, in the
				// order getTestSteps returns them.
				for(TestStepOutputBean originalIssueStep : originalIssueSteps){
					log.debug("Cloning Step : " + originalIssueStep);
					this.createStep(clonedIssue, originalIssueStep.getStep(), originalIssueStep.getStepData(),
							originalIssueStep.getExpectedResult());
				}
			}
		}else{
			
			List<AutomationStepOuputBean> originalAutomationSteps = tcDetails.getAutomationSteps();
			if(originalAutomationSteps != null){
				log.debug("No. of automation steps being cloned : "+originalAutomationSteps.size());
				
				for(AutomationStepOuputBean originalAutoStepBean : originalAutomationSteps){
					log.debug("Cloning step :" + originalAutoStepBean);
					// Only the app id and trigger key are copied; the new step gets its own
					// sequence from createAutomationStep.
					this.createAutomationStep(clonedIssue, originalAutoStepBean.getAutomationApp().getID(),
							originalAutoStepBean.getTriggerKey());
				}
			}
		}		
	}
	
	/**
	 * Returns the list of requirement ids linked to the provided test case issue
	 *
	 */
	@Override
	public List<Long> getRequirementIds(Issue testcaseIssue){
		
		log.debug("Retrieving requirements ID linked to testcase : " + testcaseIssue);
		
		// Ids come back in link creation order (ID ASC), and unlike getAllLinkedRequirements this
		// list is not deduplicated.
		TestcaseReqLink[] requirementLinks = activeObjects.find(TestcaseReqLink.class, Query.select()
				.where("TC_ID = ?", testcaseIssue.getId())
				.order("ID ASC"));
		
		List<Long> requirementIds = new ArrayList<Long>();
		
		if(requirementLinks != null) {
			for(TestcaseReqLink requirementLink : requirementLinks) {
				requirementIds.add(requirementLink.getReqId());
			}
		}
		
		log.debug("Returning requirement issue Ids : " + requirementIds);
		
		return requirementIds;
	}
	
	/**
	 * Returns the link record linking the provided test case and requirement
	 *
	 */
	private TestcaseReqLink getRequirement(Issue testcaseIssue, Issue requirementIssue){
		
		if(log.isDebugEnabled()){
			StringBuilder builder = new StringBuilder();
			builder.append("Getting requirement link record for testcase : ");
			builder.append(testcaseIssue);
			builder.append(" requirement : ");
			builder.append(requirementIssue);
			log.debug(builder.toString());
		}
		
		// Returns the first link for the test case and requirement pair, or null when they are not
		// linked; linkRequirement and delinkRequirement both rely on it.
		TestcaseReqLink[] requirementLinks = activeObjects.find(TestcaseReqLink.class, Query.select()
				.where("TC_ID = ? AND REQ_ID = ?", 
						testcaseIssue.getId(), requirementIssue.getId())
				.order("ID ASC"));
		
		if(requirementLinks!=null && requirementLinks.length>0){
			return requirementLinks[0];
		}
		
		return null;
	}

	/**
	 * Creates a link record between a test case and requirement
	 *
	 */
	@Override
	public boolean linkRequirement(Issue testcaseIssue, Issue requirementIssue){
		
		if(log.isDebugEnabled()){
			StringBuilder builder = new StringBuilder();
			builder.append("Creating a link record between testcase : ");
			builder.append(testcaseIssue);
			builder.append(" requirement : ");
			builder.append(requirementIssue);
			log.debug(builder.toString());
		}
		
		// Checks before creating: an existing link gives false and no new row, a new link gives
		// true.
		TestcaseReqLink requirementLink = getRequirement( testcaseIssue, requirementIssue );
		if(requirementLink != null){
			log.debug("Record already exists, linking skipped");
			return false;
		}
		
		activeObjects.create(TestcaseReqLink.class, new DBParam("TC_ID", testcaseIssue.getId()),
				new DBParam("REQ_ID", requirementIssue.getId()));
		
		log.debug("Link successfully created");
		return true;
	}

	/**
	 * Deletes the linking record between test case and requirement
	 *
	 */
	@Override
	public void delinkRequirement(Issue testcaseIssue, Issue requirementIssue){
		
		if(log.isDebugEnabled()){
			StringBuilder builder = new StringBuilder();
			builder.append("Deleting link record between testcase : ");
			builder.append(testcaseIssue);
			builder.append(" requirement : ");
			builder.append(requirementIssue);
			log.debug(builder.toString());
		}
		
		// The change log entry labelled "Remove Test Cases" with the test case key is recorded
		// against the requirement issue only when a link was actually deleted.
		TestcaseReqLink requirementLink = getRequirement( testcaseIssue, requirementIssue );
		if(requirementLink != null){
			activeObjects.delete(requirementLink);
			
			//Creating ChangeLog entry
			ChangeLogUtil.create(requirementIssue, "custom", "Remove Test Cases", null, null, null, new StringBuffer().append(testcaseIssue.getKey()).toString());

			log.debug("Link successfully deleted");
		}
	}
	
	/**
	 * Returns the all the linked requirement ids of the test cases
	 *
	 */
	@Override
	public List<Long> getAllLinkedRequirements() {
		
		log.debug("Retrieving all linked requirements");
		
		TestcaseReqLink[] tcReqLinks = activeObjects.find(TestcaseReqLink.class, 
				Query.select().order("ID ASC"));
		
		// A LinkedHashSet drops repeats but keeps first-seen order; links with REQ_ID 7, 3, 7 in
		// ID order give [7, 3].
		Set<Long> reqIds = new LinkedHashSet<Long>();
		if(tcReqLinks != null && tcReqLinks.length>0){
			for(TestcaseReqLink tcReqLink : tcReqLinks){
				reqIds.add(tcReqLink.getReqId());
			}
		}
		
		log.debug("Returning requirements :" + reqIds);
		
		return new ArrayList<Long>(reqIds);
	}
	
	/**
	 * Returns the all the linked test case ids of the requirements
	 *
	 */
	@Override
	public List<Long> getAllLinkedTestCases() {
		
		log.debug("Retrieving all linked testcases");
		
		TestcaseReqLink[] tcReqLinks = activeObjects.find(TestcaseReqLink.class, 
				Query.select().order("ID ASC"));
		
		// Same ordering and deduplication as above, applied to the test case side of each link.
		Set<Long> tcIds = new LinkedHashSet<Long>();
		if(tcReqLinks != null && tcReqLinks.length>0){
			for(TestcaseReqLink tcReqLink : tcReqLinks){
				tcIds.add(tcReqLink.getTcId());
			}
		}
		
		log.debug("Returning requirements :" + tcIds);
		
		return new ArrayList<Long>(tcIds);
	}
	
	/**
	 * Returns the test cases linked to the provided requirements
	 *
	 */
	@Override
	public List<Long> getTestCasesInRequirement(List<Long> reqIds) {
		
		log.debug("Retreiving testcases of requirements:"+reqIds);
		
		if(reqIds!=null && reqIds.size()>0){
			// List.toString gives text like "[10, 20]"; cutting the first and last character
			// leaves "10, 20" for the IN clause. A null or empty list returns an empty list
			// without a query, so "IN ()" is never built.
			String reqIdAsStr = reqIds.toString();
			
			reqIdAsStr = reqIdAsStr.substring(1, reqIdAsStr.length()-1);
			
			TestcaseReqLink[] tcReqLinks = activeObjects.find(TestcaseReqLink.class, 
					Query.select().where("REQ_ID in ("+reqIdAsStr+")")
					.order("ID ASC"));
			
			Set<Long> tcIds = new LinkedHashSet<Long>();
			if(tcReqLinks != null && tcReqLinks.length>0){
				for(TestcaseReqLink tcReqLink : tcReqLinks){
					tcIds.add(tcReqLink.getTcId());
				}
			}
			
			log.debug("Returning testcases :" + tcIds);
			
			return new ArrayList<Long>(tcIds);
		}else{
			return Collections.emptyList();
		}
		
	}
	
	@Override
	public List<Long> getRequirementsInTestCase(List<Long> testCaseIds) {
		log.debug("Retreiving requirements of testcaseIds:"+testCaseIds);
		
		if(testCaseIds != null && testCaseIds.size()>0){
			// Builds the IN clause from the list text the same way as getTestCasesInRequirement,
			// and an empty or null list again skips the query.
			String tcIdAsStr = testCaseIds.toString();
			
			tcIdAsStr = tcIdAsStr.substring(1, tcIdAsStr.length()-1);
			
			TestcaseReqLink[] tcReqLinks = activeObjects.find(TestcaseReqLink.class, 
					Query.select().where("TC_ID in ("+tcIdAsStr+")")
					.order("ID ASC"));
			
			Set<Long> reqIds = new LinkedHashSet<Long>();
			if(tcReqLinks != null && tcReqLinks.length>0){
				for(TestcaseReqLink tcReqLink : tcReqLinks){
					reqIds.add(tcReqLink.getReqId());
				}
			}
			
			log.debug("Returning requirements :" + reqIds);
			
			return new ArrayList<Long>(reqIds);
			
		}else {
			return Collections.emptyList();
		}
		
	}

	@Override
	public void updateTestCaseType(Long issueId, Integer type) {
		if(log.isDebugEnabled()){
			StringBuilder builder = new StringBuilder();
			builder.append("Updating test case type to :");
			builder.append(type);
			builder.append(" for issue:");
			builder.append(issueId);
			log.debug(builder.toString());
		}
		
		// Missing details are created as MANUAL before the type is set, so the result is one write
		// of the requested type.
		TestCaseDetails tcDetails = getTestCaseDetailsEntity(issueId);
		tcDetails.setType(type);
		tcDetails.save();
	}
	
	@Override
	public void updateLatestAndPreviousRunStatus(String latestStatus, String previousStatus, Long issueId) {
	
		TestCaseDetails tcDetails = getTestCaseDetailsEntity(issueId);
		// The latest status is always overwritten, null included, while a null previousStatus
		// keeps the stored previous value.
		tcDetails.setLatestStatus(latestStatus);
		if (previousStatus != null)
		tcDetails.setPreviousStatus(previousStatus);
		tcDetails.save();
	
	}

	@Override
	public boolean updateTestCaseEstimate(Long issueId, Long estimateValue) {

		if(log.isDebugEnabled()){
			StringBuilder builder = new StringBuilder();
			builder.append("Updating test case estimate to :");
			builder.append(estimateValue);
			builder.append(" for issue:");
			builder.append(issueId);
			log.debug(builder.toString());
		}

		// A null issue id returns false and changes nothing; otherwise the details, created if
		// missing, get the estimate and the method returns true.
		if (issueId == null) {
			return false;
		} else {
		
			TestCaseDetails tcDetails = getTestCaseDetailsEntity(issueId);
			tcDetails.setEstimate(estimateValue);
			tcDetails.save();
			return true;
		}
	}
	
	@Override
	public boolean updateTestCaseForecast(Long issueId, Long forecast) {

		if(log.isDebugEnabled()){
			StringBuilder builder = new StringBuilder();
			builder.append("Updating test case forecast to :");
			builder.append(forecast);
			builder.append(" for issue:");
			builder.append(issueId);
			log.debug(builder.toString());
		}
		// Same contract as updateTestCaseEstimate: false for a null issue id, true after the
		// forecast is saved.
		if (issueId == null) {
			return false;
		} else {
		
			TestCaseDetails tcDetails = getTestCaseDetailsEntity(issueId);
			tcDetails.setForecast(forecast);
			tcDetails.save();
			return true;
		}
	
	}
	
	@Override
	public Long getForecast(Long testPlanId) {

		Long forecast = Long.valueOf("0");

		// Joins details to runs by issue id and runs to cycles by cycle id, keeping runs whose
		// status is not NOT_APPLICABLE in cycles that are not "Aborted" and belong to the given
		// test plan.
		Query query = Query.select().alias(TestRun.class, "TR")
				.alias(TestCaseDetails.class, "TCD")
				.alias(TestCycle.class, "TC")
				.join(TestRun.class, "TCD.TC_ID = TR.TC_ID")
				.join(TestCycle.class, "TR.TEST_CYCLE_ID = TC.ID")
				.where("TR.STATUS != '" + TestRunStatusEnum.NOT_APPLICABLE.getName() + "' AND TC.STATUS NOT IN('" + "Aborted" + "') AND TC.TP_ID = ?", testPlanId);
		
		TestCaseDetails[] testCaseDetailsArray = activeObjects.find(TestCaseDetails.class, query);
		
		if(testCaseDetailsArray != null && testCaseDetailsArray.length > 0) {
			
			for(TestCaseDetails testCaseDetails : testCaseDetailsArray ) {
				// A null forecast counts as zero; details with forecasts 5, null and 3 give a
				// total of 8, and no matches leave the starting 0.
				forecast = forecast + (testCaseDetails.getForecast() != null ? testCaseDetails.getForecast().longValue() : 0L);			
			}	
		}
	
		return forecast;
	}
	
	@Override
	public void updateAutomationTestIdentifier(String automationTestIdentifier, Long issueId){
		
		// The identifier is saved on the issue's details, which are created as MANUAL if missing;
		// the stored type is not changed here.
		TestCaseDetails tcDetails = getTestCaseDetailsEntity(issueId);
		tcDetails.setAutomationIdentifier(automationTestIdentifier);
		tcDetails.save();
		
	}

}
