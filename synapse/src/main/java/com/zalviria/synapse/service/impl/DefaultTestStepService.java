/*
 * Manages test-case steps and automation steps on Jira issues. Each public method validates its
 * input, resolves the test-case issue through IssueManager, hands storage to TestCaseManager, and
 * reports bad input as an InvalidDataException with a localized message. Step texts can reference
 * test parameters. After a step is created or edited, the stored step-parameter links are brought
 * into line through TestParamService. Changes then touch the issue's updated time and write custom
 * change-history entries. The only shared state is the injected collaborators, so instances hold
 * no per-call data.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.audit.AuditLogger;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.AutomationInputBean;
import com.zalviria.synapse.bean.AutomationStepOuputBean;
import com.zalviria.synapse.bean.IterationParamOutputBean;
import com.zalviria.synapse.bean.TestCaseDetailsInputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestParamOutputBean;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.bean.TestStepParamOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.helper.ChangeLogUtil;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.service.IntegrationService;
import com.zalviria.synapse.service.IntegrationServiceFactory;
import com.zalviria.synapse.service.TestParamService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.util.PluginUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * Also acts as its own AuditLogger. addStep, updateStep and removeStep pass one of the action keys
 * below into executeAuditLog to record the step text before and after the change.
 */
public class DefaultTestStepService implements TestStepService, AuditLogger{

	/**
	 * Used as the default for the optional step data and expected result, so the manager and the
	 * parameter helpers always receive non-null text for them.
	 */
	private static final String EMPTY_STRING = "";
	/**
	 * These tokens are matched against the caller's changed-field list after it is lowercased and
	 * split on commas. "stepdata" and "testdata" are treated as the same field, and so are
	 * "expresult" and "expectedresult".
	 */
	private static final String CHANGED_FIELD_STEP = "step";
	private static final String CHANGED_FIELD_STEP_DATA = "stepdata";
	private static final String CHANGED_FIELD_TEST_DATA = "testdata";
	private static final String CHANGED_FIELD_EXP_RESULT = "expresult";
	private static final String CHANGED_FIELD_EXP_RESULT_FULL = "expectedresult";

	private final TestCaseManager testcaseManager;
	private final IssueManager issueManager;
	private final I18nHelper i18n;
	private final SynapseConfig synapseConfig;
	private final IntegrationServiceFactory integrationServiceFactory;
	private final TestParamService testParamService;

	/**
	 * These keys are final fields with literal initializers, which makes them constant variables,
	 * and that is what lets executeAuditLog use them as switch case labels. CHANGE_ESTIMATE is
	 * never a case label; it only goes to the estimate audit method.
	 */
	private final String ADD_TEST_STEP="addTestStep";
	private final String UPDATE_TEST_STEP="updateTestStep";
	private final String DELETE_TEST_STEP="deleteTestStep";
	private final String CHANGE_ESTIMATE="changeEstimate";


	/**
	 * Every collaborator is stored as given without null checks, so a missing dependency only
	 * shows up when the first method uses it.
	 */
	public DefaultTestStepService(TestCaseManager testcaseManager, IssueManager issueManager,
		I18nHelper i18n, SynapseConfig synapseConfig, IntegrationServiceFactory integrationServiceFactory,
		TestParamService testParamService){

		this.testcaseManager = testcaseManager;
		this.issueManager = issueManager;
		this.i18n = i18n;
		this.synapseConfig = synapseConfig;
		this.integrationServiceFactory = integrationServiceFactory;
		this.testParamService = testParamService;
	}

	private static final Logger log = Logger.getLogger(DefaultTestStepService.class);

	@Override
	public TestCaseDetailsOutputBean getTestCaseDetails(Long testCaseIssueId) throws InvalidDataException{
		log.info("Retrieving details for testcase:" + testCaseIssueId);
		if(testCaseIssueId!=null)
			return testcaseManager.getTestCaseDetails(testCaseIssueId);

		log.debug("NULL object received where testcase Issue ID is expected");
		throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Case")));
	}

	@Override
	public TestCaseDetailsOutputBean getTestCaseDetails(Issue testCaseIssue) throws InvalidDataException{
		log.info("Retrieving details for testcase:" + testCaseIssue);
		if(testCaseIssue!=null)
			return testcaseManager.getTestCaseDetails(testCaseIssue.getId());

		log.debug("NULL object received where testcase Issue is expected");
		throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Case")));
	}

	@Override
	public TestStepOutputBean getTestCaseStep(Integer testStepId) throws InvalidDataException{
		log.info("Retrieving teststep of id:" + testStepId);
		return testcaseManager.getStep(testStepId);

	}

	@Override
	public TestStepOutputBean addStep(TestStepInputBean tcStep, boolean isImport) throws InvalidDataException{
		log.info("Adding teststep : " + tcStep);
		if(tcStep!=null){
			Long tcId = tcStep.getTcId();
			Issue testCaseIssue = null;
			if(tcId!=null){
				testCaseIssue = issueManager.getIssueObject(tcId);
			}
			else{
				log.debug("NULL TestCaseId received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Case")));
			}
			if(testCaseIssue==null){
				log.debug("No issueobject found, invalid testcaseId received " + tcId);
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",
					tcId));
			}

			// Only the step text is trimmed before it is stored. Step data and expected result
			// keep their whitespace.
			String step = tcStep.getStep() != null ? tcStep.getStep().trim(): "";
			if(StringUtils.isBlank(step)){
				log.debug("NULL or EMPTY Step received");
				throw new InvalidDataException(i18n.getText("errormessage.teststep.validation.stepname"));
			}
			//stepData and expectedResult are not mandatory
			String stepData = tcStep.getStepData() != null ? tcStep.getStepData(): EMPTY_STRING;
			String expectedResult = tcStep.getExpectedResult() != null ? tcStep.getExpectedResult(): EMPTY_STRING;

			// The created step's ID is what createTestStepParams links parameters to, so creation
			// must come before the parameter scan.
			TestStepOutputBean testStepBean = testcaseManager.createStep(testCaseIssue, step, stepData, expectedResult);

			createTestStepParams(testCaseIssue.getProjectId(), testStepBean.getID(), step, stepData, expectedResult);

			// The issue is fetched again as a MutableIssue from the id on the created step,
			// because updateLastUpdatedTime needs a mutable object.
			MutableIssue mutableIssue = issueManager.getIssueObject(testStepBean.getTcId());
			updateLastUpdatedTime(mutableIssue, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
			// The sequence number is the step count after creation. For example, a test case that
			// had three steps reports "4" for the new step, and that number labels the step in the
			// audit text.
			List<TestStepOutputBean> steps =
				testcaseManager.getTestCaseDetails(testCaseIssue.getId()).getTestSteps();
			testStepBean.setSequenceNumber(steps.size() + "");

			// An import skips only the change-history entry. Parameter links and the updated time
			// are still written.
			if(!isImport){
				executeAuditLog(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), ADD_TEST_STEP, null, testStepBean);
			}
			return testStepBean;
		}

		log.debug("NULL object received where testcasestep data is expected");
		throw new InvalidDataException(i18n.getText("synapse.validation.no.input"));

	}

	@Override
	public void addAutomationStep(AutomationInputBean autoStepInputBean) throws InvalidDataException{
		log.info("Adding teststep : " + autoStepInputBean);
		if(autoStepInputBean!=null){
			Long tcId = autoStepInputBean.getTcId();
			Issue testCaseIssue = null;
			if(tcId!=null){
				testCaseIssue = issueManager.getIssueObject(tcId);
			}
			else{
				log.debug("NULL TestCaseId received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Case")));
			}
			if(testCaseIssue==null){
				log.debug("No issueobject found, invalid testcaseId received " + tcId);
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",
					tcId));
			}

			String triggerKey = autoStepInputBean.getTriggerKey();
			if(triggerKey == null || triggerKey.trim().length()==0){
				log.debug("NULL or EMPTY trigger key received");
				throw new InvalidDataException(i18n.getText("errormessage.automationstep.validation.triggerkey"));
			}

			AutomationAppOutputBean appBean = synapseConfig.getAutomationApp(autoStepInputBean.getAppId());
			if(appBean == null){
				log.debug("AppId received is INVALID :" +  autoStepInputBean.getAppId());
				throw new InvalidDataException(i18n.getText("errormessage.automationstep.validation.appid"));
			}

			//Validate trigger key
			IntegrationService integrationService = integrationServiceFactory.getService(appBean.getAppType());
			if(!integrationService.validateBuild(appBean, triggerKey.trim())){
				log.debug("Invalid Plan/Job key : " +  triggerKey);
				throw new InvalidDataException(i18n.getText("errormessage.automationstep.validation.invalid.triggerkey"));
			}
			testcaseManager.createAutomationStep(testCaseIssue, appBean.getID(), triggerKey);
			MutableIssue mutableIssue = issueManager.getIssueObject(tcId);
			updateLastUpdatedTime(mutableIssue, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
			// The change-history entry has only a new value, in the form "AppName(appId) -
			// triggerKey". An empty old value marks it as an addition.
			ChangeLogUtil.create(testCaseIssue, "custom", "Automation Step", null,
				null, null, new StringBuffer().append(appBean.getAppName()).append("(")
					.append(appBean.getID()).append(")").append(" - ").append(triggerKey).toString());
		}
		else{
			log.debug("NULL object received where testcasestep data is expected");
			throw new InvalidDataException(i18n.getText("synapse.validation.no.input"));
		}
	}

	@Override
	public TestStepInputBean cloneStep(TestStepInputBean tcStep) throws InvalidDataException{
		TestStepInputBean newStepBean = null;
		log.info("Cloning teststep : " + tcStep);
		if(tcStep!=null){
			newStepBean = new TestStepInputBean();
			newStepBean.setStep(tcStep.getStep());
			newStepBean.setStepData(tcStep.getStepData());
			newStepBean.setExpectedResult(tcStep.getExpectedResult());

			return newStepBean;
		}

		log.debug("NULL object received where testcasestep data is expected");
		throw new InvalidDataException(i18n.getText("synapse.validation.no.input"));
	}

	@Override
	public TestStepOutputBean updateStep(TestStepInputBean testStepInputBean) throws InvalidDataException{
		log.info("Updating teststep :" + testStepInputBean);
		if(testStepInputBean!=null){

			Integer stepId = testStepInputBean.getID();
			if(stepId==null){
				log.debug("NULL StepId received");
				throw new InvalidDataException(i18n.getText("errormessage.teststep.validation.no.stepid"));
			}
			String step = testStepInputBean.getStep() != null ? testStepInputBean.getStep().trim(): "";
			if(StringUtils.isBlank(step)){
				log.debug("NULL or EMPTY Step received");
				throw new InvalidDataException(i18n.getText("errormessage.teststep.validation.stepname"));
			}
			Long tcId = testStepInputBean.getTcId();
			Issue testCase = tcId != null ? issueManager.getIssueObject(tcId) : null;
			if(testCase==null){
				log.debug("No issueobject found, invalid testcaseId received " + tcId);
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",
					tcId));
			}
			String stepData = testStepInputBean.getStepData() != null ? testStepInputBean.getStepData(): EMPTY_STRING;
			String expectedResult = testStepInputBean.getExpectedResult() != null ? testStepInputBean.getExpectedResult(): EMPTY_STRING;

			// The stored step is read before the update so the audit entry can compare old text
			// with new. Its sequence number is replaced with the caller's so that both sides of
			// the audit carry the same step label.
			TestStepOutputBean oldTestStepBean = getTestCaseStep(testStepInputBean.getID());
			if(oldTestStepBean == null){
				log.debug("Invalid StepId received " + stepId);
				throw new InvalidDataException(i18n.getText("errormessage.teststep.validation.invalid.stepid", stepId));
			}
			oldTestStepBean.setSequenceNumber(testStepInputBean.getSequenceNumber());

			// For example, "Step, TestData" becomes ["step", "testdata"]. A blank or null value
			// leaves the list empty, and then no parameter link is checked, removed or added.
			Collection<String> changedFields = new ArrayList<String>();
			String fields = testStepInputBean.getChangedFieldName();
			if(StringUtils.isNotBlank(fields)){
				fields = fields.toLowerCase();
				String[] cFields = fields.split(",");
				if(cFields!=null && cFields.length>0){
					for(String field: cFields){
						changedFields.add(field.trim());
					}
				}
			}
			// Whenever a field is listed, getSequenceNumber must hold numeric text, because
			// Integer.valueOf throws NumberFormatException on null or non-numeric input. Each
			// block validates before it clears, so a link that is still used by iterations stops
			// the update before that block deletes anything.
			if(changedFields.contains(CHANGED_FIELD_STEP)){
				//Step contains test param. Validate if existing test params can be referenced
				Collection<TestStepParamOutputBean> existingStepParams =
					testParamService.getTestStepParams(stepId, TestStepParamOutputBean.TEST_STEP_PARAM_REF_STEP);
				validateTestParamsInStepString(step, Integer.valueOf(testStepInputBean.getSequenceNumber()), existingStepParams);
				//upon valdation, remove entries from steparams which are not being used in step string.
				clearOldParamsInStepString(step, existingStepParams);
			}
			if(changedFields.contains(CHANGED_FIELD_STEP_DATA) || changedFields.contains(CHANGED_FIELD_TEST_DATA)){
				//Step data contains test param. Validate if existing test params can be referenced
				Collection<TestStepParamOutputBean> existingStepParams =
					testParamService.getTestStepParams(stepId, TestStepParamOutputBean.TEST_STEP_PARAM_REF_STEP_DATA);
				validateTestParamsInStepString(stepData, Integer.valueOf(testStepInputBean.getSequenceNumber()), existingStepParams);
				//upon valdation, remove entries from steparams which are not being used in stepdata string.
				clearOldParamsInStepString(stepData, existingStepParams);
			}
			if(changedFields.contains(CHANGED_FIELD_EXP_RESULT) || changedFields.contains(CHANGED_FIELD_EXP_RESULT_FULL)){
				//Expected result contains test param. Validate if existing test params can be referenced
				Collection<TestStepParamOutputBean> existingStepParams =
					testParamService.getTestStepParams(stepId, TestStepParamOutputBean.TEST_STEP_PARAM_REF_EXP_RESULT);
				validateTestParamsInStepString(expectedResult, Integer.valueOf(testStepInputBean.getSequenceNumber()), existingStepParams);
				//upon valdation, remove entries from steparams which are not being used in expresult string.
				clearOldParamsInStepString(expectedResult, existingStepParams);
			}

			// Saving happens between clearing and adding. updateTestStepParamsInStepString reads
			// the links that remain after clearing, so it creates links only for names that are
			// not linked yet.
			TestStepOutputBean updatedStepBean = testcaseManager.updateStep(stepId, step, stepData, expectedResult);

			//Add new TestStepParams
			if(changedFields.contains(CHANGED_FIELD_STEP)){
				updateTestStepParamsInStepString(testCase.getProjectId(), stepId, step, TestStepParamOutputBean.TEST_STEP_PARAM_REF_STEP);
			}
			if(changedFields.contains(CHANGED_FIELD_STEP_DATA) || changedFields.contains(CHANGED_FIELD_TEST_DATA)){
				updateTestStepParamsInStepString(testCase.getProjectId(), stepId, stepData, TestStepParamOutputBean.TEST_STEP_PARAM_REF_STEP_DATA);
			}
			if(changedFields.contains(CHANGED_FIELD_EXP_RESULT) || changedFields.contains(CHANGED_FIELD_EXP_RESULT_FULL)){
				updateTestStepParamsInStepString(testCase.getProjectId(), stepId, expectedResult, TestStepParamOutputBean.TEST_STEP_PARAM_REF_EXP_RESULT);
			}

			// The issue is reloaded by the caller's test case id, which was already checked to
			// resolve to an issue.
			MutableIssue mutableIssue = issueManager.getIssueObject(testStepInputBean.getTcId());
			updateLastUpdatedTime(mutableIssue, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());

			// The audit runs before the null check on the result. The UPDATE branch of
			// executeAuditLog skips the text when updatedStepBean is null but still writes an
			// empty change item.
			executeAuditLog(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), UPDATE_TEST_STEP, oldTestStepBean, updatedStepBean);
			if(updatedStepBean!=null)
				return updatedStepBean;
			else{
				log.debug("TestStepBean received NULL");
				throw new InvalidDataException(i18n.getText("errormessage.teststep.validation.invalid.stepid", stepId));
			}
		}

		log.debug("NULL object received where testcasestep data is expected");
		throw new InvalidDataException(i18n.getText("synapse.validation.no.input"));

	}

	@Override
	public void updateAutomationStep(AutomationInputBean autoStepInputBean) throws InvalidDataException{
		log.info("Updating teststep : " + autoStepInputBean);
		if(autoStepInputBean!=null){
			Long tcId = autoStepInputBean.getTcId();
			Issue testCaseIssue = null;
			if(tcId!=null){
				testCaseIssue = issueManager.getIssueObject(tcId);
			}
			else{
				log.debug("NULL TestCaseId received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Case")));
			}
			if(testCaseIssue==null){
				log.debug("No issueobject found, invalid testcaseId received " + tcId);
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",
					tcId));
			}

			String triggerKey = autoStepInputBean.getTriggerKey();
			if(triggerKey == null || triggerKey.trim().length()==0){
				log.debug("NULL or EMPTY trigger key received");
				throw new InvalidDataException(i18n.getText("errormessage.automationstep.validation.triggerkey"));
			}

			AutomationStepOuputBean asBean = testcaseManager.getAutomationStep(autoStepInputBean.getStepId());
			if(asBean == null){
				log.debug("Invalid automationStep Id received :" + autoStepInputBean.getStepId());
				throw new InvalidDataException(i18n.getText("errormessage.automationstep.validation.invalid.stepid",
					autoStepInputBean.getStepId()));
			}

			AutomationAppOutputBean appBean = synapseConfig.getAutomationApp(autoStepInputBean.getAppId());
			if(appBean == null){
				log.debug("AppId received is INVALID :" +  autoStepInputBean.getAppId());
				throw new InvalidDataException(i18n.getText("errormessage.automationstep.validation.appid"));
			}

			//Validate trigger key
			IntegrationService integrationService = integrationServiceFactory.getService(appBean.getAppType());
			if(!integrationService.validateBuild(appBean, triggerKey.trim())){
				log.debug("Invalid Plan/Job key : " +  triggerKey);
				throw new InvalidDataException(i18n.getText("errormessage.automationstep.validation.invalid.triggerkey"));
			}
			testcaseManager.updateAutomationStep(autoStepInputBean.getStepId(), appBean.getID(), triggerKey);
			MutableIssue mutableIssue = issueManager.getIssueObject(autoStepInputBean.getTcId());
			updateLastUpdatedTime(mutableIssue, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
			// The old value comes from the stored step's app and key, and the new value from the
			// requested app and the key as sent. Both use the "AppName(appId) - key" format.
			ChangeLogUtil.create(testCaseIssue, "custom", "Automation Step", null,
				new StringBuffer().append(asBean.getAutomationApp().getAppName()).append("(")
					.append(asBean.getAutomationApp().getID()).append(")").append(" - ")
					.append(asBean.getTriggerKey()).toString(), null,
				new StringBuffer().append(appBean.getAppName()).append("(")
					.append(appBean.getID()).append(")").append(" - ").append(triggerKey).toString());
		}
		else{
			log.debug("NULL object received where testcasestep data is expected");
			throw new InvalidDataException(i18n.getText("synapse.validation.no.input"));
		}
	}

	@Override
	public void removeStep(TestStepOutputBean testStepBean, Integer stepNo) throws InvalidDataException{
		if(testStepBean!=null){
			log.info("Deleting teststep with id : " + testStepBean.getID());

			//Delete testparams in step before removing the step
			Collection<TestStepParamOutputBean> testStepParams = testParamService.getTestStepParams(testStepBean.getID());
			if(testStepParams != null && testStepParams.size()>0){
				for(TestStepParamOutputBean testStepParam: testStepParams){
					Collection<IterationParamOutputBean> iterationParams = testStepParam.getIterationParams();
					if(iterationParams != null && iterationParams.size()>0){
						// The error names the first blocking parameter found, in the order the
						// collection returns them.
						throw new InvalidDataException(i18n.getText("synapse.test.params.error.step.remove", testStepParam.getTestParam().getName()));
					}
				}
				for(TestStepParamOutputBean testStepParam: testStepParams){
					testParamService.deleteTestStepParam(testStepParam.getId());
				}
			}

			// The sequence number is set from stepNo only so the audit text can label the removed
			// step. It must be set before executeAuditLog reads it.
			testStepBean.setSequenceNumber(String.valueOf(stepNo));
			testcaseManager.deleteStep(testStepBean.getID());
			MutableIssue mutableIssue = issueManager.getIssueObject(testStepBean.getTcId());
			updateLastUpdatedTime(mutableIssue, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
			executeAuditLog(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), DELETE_TEST_STEP, testStepBean, null);
			return;
		}
		log.debug("NULL object received where teststepid is expected");
		throw new InvalidDataException(i18n.getText("errormessage.teststep.validation.no.stepid"));
	}

	@Override
	public void deleteAutomationStep(Integer automationStepId) throws InvalidDataException{
		log.info("Deleting automationStep with id:" + automationStepId);
		AutomationStepOuputBean asBean = testcaseManager.getAutomationStep(automationStepId);
		if(asBean == null){
			log.debug("Invalid automationStep Id received :" + automationStepId);
			throw new InvalidDataException(i18n.getText("errormessage.automationstep.validation.invalid.stepid",
				automationStepId));
		}

		testcaseManager.deleteAutomationStep(automationStepId);
		MutableIssue mutableIssue = issueManager.getIssueObject(asBean.getTcId());
		updateLastUpdatedTime(mutableIssue, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
		// The issue is fetched again as a plain Issue. If it no longer resolves, the
		// change-history entry is skipped, but the deletion stays.
		Issue testCaseIssue = issueManager.getIssueObject(asBean.getTcId());
		if(testCaseIssue != null){
			ChangeLogUtil.create(testCaseIssue, "custom", "Automation Step", null,
				new StringBuffer().append(asBean.getAutomationApp().getAppName()).append("(")
					.append(asBean.getAutomationApp().getID()).append(")").append(" - ")
					.append(asBean.getTriggerKey()).toString(), null, null);
		}
	}

	@Override
	public void reorderStep(Integer tcStepId, Integer tcStepRefId) throws InvalidDataException{
		log.info("Reordering step with stepid : " + tcStepId);
		log.debug("Reference position record id :" + tcStepRefId);
		if(tcStepId!=null){
			testcaseManager.reorderStep(tcStepId, tcStepRefId);
			return;
		}
		log.debug("NULL object received where teststepid is expected");
		throw new InvalidDataException(i18n.getText("errormessage.teststep.validation.no.stepid"));
	}

	@Override
	public void reorderAutomationStep(Integer aStepId, Integer aStepRefId) throws InvalidDataException{
		log.info("Reordering automation step with stepid : " + aStepId);
		log.debug("Reference position record id :" + aStepRefId);
		if(aStepId!=null){
			testcaseManager.reorderAutomationStep(aStepId, aStepRefId);
			return;
		}
		log.debug("NULL object received where teststepid is expected");
		throw new InvalidDataException(i18n.getText("errormessage.automationstep.validation.no.stepid"));
	}

	@Override
	public void convertTestCaseType(Long issueId, TestRunTypeEnum type) throws InvalidDataException{
		log.info("Converting test case type to :" +type+ " for issue :" + issueId);
		if(issueId!=null){
			Issue testCaseIssue = issueManager.getIssueObject(issueId);
			if(testCaseIssue==null){
				log.debug("No issueobject found, invalid testcaseId received " + issueId);
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",
					issueId));
			}

			testcaseManager.updateTestCaseType(testCaseIssue.getId(), type.getValue());
			return;
		}
		log.debug("NULL TestCaseId received");
		throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
			synapseConfig.getPropertyValue("Test Case")));
	}

	@Override
	public void updateLatestAndPreviousRunStatus(String latestStatus, String previousStatus, Long issueId) throws InvalidDataException {
		log.info("Updating run status for the Test case: Latest-"+latestStatus+" Previous :"+ previousStatus+" for issue : "+issueId);
		if(issueId!=null){
			Issue testCaseIssue = issueManager.getIssueObject(issueId);
			if(testCaseIssue==null){
				log.debug("No issueobject found, invalid testcaseId received " + issueId);
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",
					issueId));
			}

			testcaseManager.updateLatestAndPreviousRunStatus(latestStatus, previousStatus, issueId);
			return;
		}
		log.debug("NULL TestCaseId received");
		throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
			synapseConfig.getPropertyValue("Test Case")));
	}

	@Override
	public Long getForecast(Long testCaseId) throws InvalidDataException{
		if(testCaseId!=null){
			TestCaseDetailsOutputBean testCaseDetailsBean = getTestCaseDetails(testCaseId);
			if(testCaseDetailsBean!=null && testCaseDetailsBean.getForecast()!=null)
				return testCaseDetailsBean.getForecast();
			return 0L;
		}
		else{
			throw new InvalidDataException("Issue ID is null");
		}
	}

	@Override
	public Long getTestPlanForecast(Long testPlanId) throws InvalidDataException {
		if(testPlanId!=null){
			return testcaseManager.getForecast(testPlanId);
		}
		else{
			throw new InvalidDataException("No Test Plan ID found");
		}
	}

	@Override
	public boolean updateTestCaseEstimate(Long issueId, Long estimateValue) throws InvalidDataException {
		Issue testCase = issueManager.getIssueObject(issueId);
		if(testCase==null){
			log.error("Invalid Test Case Id");
			throw new InvalidDataException("Invalid Test Case Id");
		}
		TestCaseDetailsOutputBean testCaseDetailsBean = getTestCaseDetails(testCase);
		if(testCaseDetailsBean != null){
			boolean result = testcaseManager.updateTestCaseEstimate(testCase.getId(), estimateValue);
			// This bean carries only the new estimate, which is all that
			// executeAuditLogTestCaseDetailsBean reads from it.
			TestCaseDetailsInputBean newTestCaseDetailsBean = new TestCaseDetailsInputBean();
			newTestCaseDetailsBean.setEstimate(estimateValue);
			if(result)
				executeAuditLogTestCaseDetailsBean(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), CHANGE_ESTIMATE, testCaseDetailsBean, newTestCaseDetailsBean);
			if(!result)
				throw new InvalidDataException("Could not update Test Case Estimate");
		}
		return true;
	}

	/**
	 * Writes one custom "Estimate" change item whose old and new values are the estimates
	 * formatted by PluginUtil.convertMinuteToPrettifiedText. A null estimate on either side leaves
	 * that side empty. The action argument is not read.
	 */
	private void executeAuditLogTestCaseDetailsBean(ApplicationUser loggedInUser, String action, TestCaseDetailsOutputBean oldTestCaseDetailsBean, TestCaseDetailsInputBean newTestCaseDetailsBean){
		String field = "Estimate";
		StringBuffer fromString = new StringBuffer("");
		StringBuffer targetString = new StringBuffer("");
		Issue testCase = null;
		GenericValue before = null;
		GenericValue after = null;

		testCase = issueManager.getIssueObject(oldTestCaseDetailsBean.getTcId());
		// Before and after are the same GenericValue from the issue. The change group relies on
		// the explicit change item, not on a comparison of the two.
		before = testCase.getGenericValue();
		after = testCase.getGenericValue();
		if(oldTestCaseDetailsBean != null){
			if(oldTestCaseDetailsBean.getEstimate()!=null)
				fromString.append(PluginUtil.convertMinuteToPrettifiedText(oldTestCaseDetailsBean.getEstimate()));
		}
		if(newTestCaseDetailsBean != null){
			if(newTestCaseDetailsBean.getEstimate()!=null)
				targetString.append(PluginUtil.convertMinuteToPrettifiedText(newTestCaseDetailsBean.getEstimate()));
		}
		IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
		changeHolder.addChangeItem(new ChangeItemBean("custom", field, null, fromString.toString(), null, targetString.toString()));
		ChangeLogUtils.createChangeGroup(loggedInUser, before, after, changeHolder.getChangeItems(), false);

	}


	@Override
	public boolean updateTestCaseForecast(Long issueId, Long forecast) throws InvalidDataException {
		Issue testCase = issueManager.getIssueObject(issueId);
		if(testCase==null){
			log.error("Invalid Test Case Id");
			throw new InvalidDataException("Invalid Test Case Id");
		}
		boolean result = testcaseManager.updateTestCaseForecast(testCase.getId(), forecast);

		if(!result)
			throw new InvalidDataException("Could not update Test Case Estimate");

		return result;
	}

	@Override
	public void executeAuditLog(ApplicationUser user, String action, TestStepOutputBean oldTestStepBean, TestStepOutputBean updatedStepBean){


		String field = EMPTY_STRING;
		StringBuffer fromString = new StringBuffer("");
		StringBuffer targetString = new StringBuffer("");
		Issue testCase = null;
		GenericValue before = null;
		GenericValue after = null;

		// Switching on a String relies on the case labels being constant instance fields. An
		// unknown action leaves the field name empty, both texts empty, and the before and after
		// values null.
		switch(action){
			case ADD_TEST_STEP:
			field = "Test Step";
			if(updatedStepBean != null){
				testCase = issueManager.getIssueObject(updatedStepBean.getTcId());
				if(testCase != null){
					before = testCase.getGenericValue();
					after = testCase.getGenericValue();
					// The header uses the sequence number set by the caller, for example the step
					// count computed in addStep.
					targetString.append("[Step #" + updatedStepBean.getSequenceNumber() + "]");
					targetString.append("\n[Step]\n");
					targetString.append(StringEscapeUtils.unescapeHtml(updatedStepBean.getStep()));
					targetString.append("\n[Test Data]\n");
					targetString.append(StringEscapeUtils.unescapeHtml(updatedStepBean.getStepData()));
					targetString.append("\n[Expected Result]\n");
					targetString.append(StringEscapeUtils.unescapeHtml(updatedStepBean.getExpectedResult()));
				}
			}
			break;

			case UPDATE_TEST_STEP:{
				field = "Test Step";
				if(updatedStepBean!= null){
					testCase = issueManager.getIssueObject(updatedStepBean.getTcId());
					if(testCase != null){
						before = testCase.getGenericValue();
						after = testCase.getGenericValue();
						// Both headers use the old bean's sequence number, which updateStep set
						// from the caller's input, so the old and new sides label the same step.
						fromString.append("[Step #" + oldTestStepBean.getSequenceNumber() + "]");
						targetString.append("[Step #" + oldTestStepBean.getSequenceNumber() + "]");
						if(oldTestStepBean != null){
							// The step text is compared exactly, with no trimming, because
							// updateStep has already trimmed the new step text.
							if(!oldTestStepBean.getStep().equals(updatedStepBean.getStep())){
								fromString.append("\n[Step]\n");
								fromString.append(StringEscapeUtils.unescapeHtml(oldTestStepBean.getStep()));
								targetString.append("\n[Step]\n");
								targetString.append(StringEscapeUtils.unescapeHtml(updatedStepBean.getStep()));
							}

							// Step data and expected result are compared after trimming and
							// treating null as empty, so changes that only add or remove
							// surrounding whitespace are not recorded. The new side then prints
							// the untrimmed value.
							String oldStepData = oldTestStepBean.getStepData() == null? "" : oldTestStepBean.getStepData().trim();
							String newStepData = updatedStepBean.getStepData() == null? "" : updatedStepBean.getStepData().trim();
							if(!newStepData.equals(oldStepData)){
								fromString.append("\n[Test Data]\n");
								fromString.append(StringEscapeUtils.unescapeHtml(oldStepData));
								targetString.append("\n[Test Data]\n");
								targetString.append(StringEscapeUtils.unescapeHtml(updatedStepBean.getStepData()));
							}

							String oldExpectedResult = oldTestStepBean.getExpectedResult() == null? "" : oldTestStepBean.getExpectedResult().trim();
							String newExpectedResult = updatedStepBean.getExpectedResult() == null? "" : updatedStepBean.getExpectedResult().trim();
							if(!newExpectedResult.equals(oldExpectedResult)){
								fromString.append("\n[Expected Result]\n");
								fromString.append(StringEscapeUtils.unescapeHtml(oldExpectedResult));
								targetString.append("\n[Expected Result]\n");
								targetString.append(StringEscapeUtils.unescapeHtml(updatedStepBean.getExpectedResult()));
							}
						}
					}
				}
			}
			break;

			// There is no null guard in this branch. removeStep always passes the step it just
			// deleted as the old bean, with its sequence number set.
			case DELETE_TEST_STEP:
			field = "Test Step";

			testCase = issueManager.getIssueObject(oldTestStepBean.getTcId());
			before = testCase.getGenericValue();
			after = testCase.getGenericValue();

			fromString.append("[Step #" + oldTestStepBean.getSequenceNumber() + "]");
			fromString.append("\n[Step]\n");
			fromString.append(StringEscapeUtils.unescapeHtml(oldTestStepBean.getStep()));
			fromString.append("\n[Test Data]\n");
			fromString.append(StringEscapeUtils.unescapeHtml(oldTestStepBean.getStepData()));
			fromString.append("\n[Expected Result]\n");
			fromString.append(StringEscapeUtils.unescapeHtml(oldTestStepBean.getExpectedResult()));
			break;
		}

		// A single change item carries the whole text. Before and after are the same GenericValue,
		// or both null when no issue was resolved.
		IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
		changeHolder.addChangeItem(new ChangeItemBean("custom", field, null, fromString.toString(), null, targetString.toString()));
		ChangeLogUtils.createChangeGroup(user, before, after, changeHolder.getChangeItems(), false);
	}

	@Override
	public void removeStep(Integer testStepId, Integer stepNo) throws InvalidDataException {
		TestStepOutputBean testStepBean = getTestCaseStep(testStepId);
		if(testStepBean != null)
			removeStep(testStepBean, stepNo);
	}

	@Override
	public void updateAutomationTestIdentifier(String automationTestIdentifier, Long issueId)
	throws InvalidDataException {
		log.info("Updating automationTestIdentifier for the Test case: automationTestIdentifier-"
						+ automationTestIdentifier + " for issue : " + issueId);
		if (issueId != null) {
			Issue testCaseIssue = issueManager.getIssueObject(issueId);
			if (testCaseIssue == null) {
				log.debug("No issueobject found, invalid testcaseId received "
						+ issueId);
				throw new InvalidDataException(
						i18n.getText("errormessage.validation.invalid.issueid",
								issueId));
			}

			testcaseManager.updateAutomationTestIdentifier(automationTestIdentifier, issueId);

			return;

		}
		log.debug("NULL TestCaseId received");
		throw new InvalidDataException(i18n.getText(
				"errormessage.validation.noinput",
				synapseConfig.getPropertyValue("Test Case")));
	}

	/**
	 * Sets the updated timestamp to now and saves it through IssueManager with an ISSUE_UPDATED
	 * event and no e-mail notification (the final false), then calls store() on the issue as well.
	 * Every step mutation above ends with this call so the issue shows as recently changed.
	 */
	private void updateLastUpdatedTime(MutableIssue issue, ApplicationUser user){
		issue.setUpdated(new Timestamp(System.currentTimeMillis()));
		ComponentAccessor.getIssueManager().updateIssue(user, issue, EventDispatchOption.ISSUE_UPDATED, false);
		issue.store();
	}

	/**
	 * The step text is always scanned for parameters. Step data and expected result are scanned
	 * only when they are not blank, so empty optional fields create no links. A new
	 * TestParamsHelper is built on each call around the shared TestParamService.
	 */
	private void createTestStepParams(Long projectId, Integer stepId, String step, String stepData, String expectedResult)
	throws InvalidDataException{
		TestParamsHelper testParamsHelper = new TestParamsHelper(testParamService);

		testParamsHelper.createTestStepParamInStepString(projectId, stepId, step,
			TestStepParamOutputBean.TEST_STEP_PARAM_REF_STEP);

		if(StringUtils.isNotBlank(stepData)){
			testParamsHelper.createTestStepParamInStepString(projectId, stepId, stepData,
				TestStepParamOutputBean.TEST_STEP_PARAM_REF_STEP_DATA);
		}

		if(StringUtils.isNotBlank(expectedResult)){
			testParamsHelper.createTestStepParamInStepString(projectId, stepId, expectedResult,
				TestStepParamOutputBean.TEST_STEP_PARAM_REF_EXP_RESULT);
		}
	}

	/**
	 * Rejects an edit that would drop a parameter reference while that step-parameter link still
	 * has iteration parameters. A link survives the check if its name is still among the extracted
	 * names, or if it has no iterations. For example, links for "user" and "pwd" where only "pwd"
	 * has iterations pass when the new text still references "pwd". If the new text has no
	 * parameters at all, every link with iterations fails. The method returns true on every path
	 * that does not throw.
	 */
	private boolean validateTestParamsInStepString(String data, Integer stepSeqNumber, Collection<TestStepParamOutputBean> existingStepParams)
	throws InvalidDataException{
		if(existingStepParams != null && existingStepParams.size() != 0){

			// The text is HTML-unescaped before extraction, because the stored texts may carry
			// escaped markup while the names are matched in their plain form.
			List<String> newParams = PluginUtil.extractTestParams(StringEscapeUtils.unescapeHtml(data));
			for(TestStepParamOutputBean testStepParam: existingStepParams){
				if(newParams != null && newParams.size()>0){
					if(!newParams.contains(testStepParam.getTestParam().getName())){
						int count = testStepParam.getIterationParams() != null ? testStepParam.getIterationParams().size() : 0;
						if(count>0){
							throw new InvalidDataException(i18n.getText("synapse.test.params.error.step.param.update", stepSeqNumber));
						}
					}
				}
				else{
					int count = testStepParam.getIterationParams() != null ? testStepParam.getIterationParams().size() : 0;
					if(count>0){
						throw new InvalidDataException(i18n.getText("synapse.test.params.error.step.param.update", stepSeqNumber));
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Deletes each existing link of one kind whose parameter name no longer appears in the
	 * unescaped text. When the text yields no names, every link of that kind is deleted. This must
	 * run only after validateTestParamsInStepString, which protects the links that still have
	 * iterations.
	 */
	private void clearOldParamsInStepString(String data, Collection<TestStepParamOutputBean> existingStepParams)
	throws InvalidDataException{
		if(existingStepParams == null || existingStepParams.size() == 0){
			return;
		}

		List<String> newParams = PluginUtil.extractTestParams(StringEscapeUtils.unescapeHtml(data));
		for(TestStepParamOutputBean testStepParam: existingStepParams){
			if(newParams != null && newParams.size()>0){
				if(!newParams.contains(testStepParam.getTestParam().getName())){
					testParamService.deleteTestStepParam(testStepParam.getId());
				}
			}
			else{
				testParamService.deleteTestStepParam(testStepParam.getId());
			}
		}
	}

	/**
	 * Adds links only for parameter names that are new to this text kind. The names already linked
	 * are taken off the extracted list, and each remaining name is looked up as a project-scoped
	 * parameter. Names with no matching parameter are skipped without an error.
	 */
	private void updateTestStepParamsInStepString(Long projectId, Integer stepId, String data, Integer paramRef)
	throws InvalidDataException{
		Collection<TestStepParamOutputBean> existingStepParams;
		existingStepParams = testParamService.getTestStepParams(stepId, paramRef);

		// Callers always pass non-null text, because updateStep replaces null step data and
		// expected result with EMPTY_STRING and requires a non-blank step. Text without "<<" adds
		// no links.
		String unescapedStep = StringEscapeUtils.unescapeHtml(data);
		if(unescapedStep.contains("<<")){
			List<String> newParams = PluginUtil.extractTestParams(unescapedStep);
			if(existingStepParams != null && newParams != null && newParams.size()>0){
				for(TestStepParamOutputBean testStepParam: existingStepParams){
					if(newParams.contains(testStepParam.getTestParam().getName())){
						// List.remove drops only the first match for each existing link. If the
						// extracted list holds a name more than once, a later copy still reaches
						// the creation loop.
						newParams.remove(testStepParam.getTestParam().getName());
					}
				}
			}
			if(newParams != null && newParams.size() > 0){
				for(String newParamName: newParams){

					// The lookup is limited to the test case's project. createTestStepParam then
					// links the found parameter to the step under the given reference kind.
					TestParamOutputBean testParam =
						testParamService.getTestParamByName(newParamName, TestParamOutputBean.SCOPE_PROJECT, projectId);

					if(testParam != null){
						testParamService.createTestStepParam(stepId, testParam.getId(), paramRef);
					}
				}
			}
		}
	}
}
