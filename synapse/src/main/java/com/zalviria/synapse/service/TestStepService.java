/*
 * Declares the operations on a test case's steps: reading test case details by Issue or id, and
 * adding, updating, removing, cloning and reordering steps, with a separate set of methods for
 * automation steps. It also converts a test case's run type and updates per-test-case values such
 * as latest and previous run status, automation identifier, estimate and forecast, each keyed by a
 * Long test case id.
 */
package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.AutomationInputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunTypeEnum;

public interface TestStepService {

	public TestCaseDetailsOutputBean getTestCaseDetails(Issue testCase) throws InvalidDataException;

	public TestCaseDetailsOutputBean getTestCaseDetails(Long testCaseId) throws InvalidDataException;

	public TestStepOutputBean getTestCaseStep(Integer id) throws InvalidDataException;

	/**
	 * isImport is a primitive boolean, so every add must state it. addAutomationStep takes an
	 * AutomationInputBean and returns nothing, unlike this method.
	 */
	public TestStepOutputBean addStep(TestStepInputBean bean, boolean isImport) throws InvalidDataException;

	public void addAutomationStep(AutomationInputBean input) throws InvalidDataException;
	
	public TestStepOutputBean updateStep(TestStepInputBean bean) throws InvalidDataException;
	
	public void updateAutomationStep(AutomationInputBean input) throws InvalidDataException;

	/**
	 * One overload takes the step bean and its order, the other the step id and its order.
	 */
	public void removeStep(TestStepOutputBean testStep, Integer stepOrder)
			throws InvalidDataException;

	public void removeStep(final Integer testStepId, final Integer stepOrder)
			throws InvalidDataException;

	public void deleteAutomationStep(Integer testStepId) throws InvalidDataException;
	
	public void reorderStep(final Integer id, final Integer referenceStepId)
			throws InvalidDataException;
	
	/**
	 * Automation steps have their own add, update, delete and reorder methods.
	 */
	public void reorderAutomationStep(final Integer id, final Integer referenceStepId) throws InvalidDataException;
	
	/**
	 * Returns a TestStepInputBean, not the TestStepOutputBean that addStep and updateStep return.
	 */
	public TestStepInputBean cloneStep(final TestStepInputBean bean) throws InvalidDataException;

	/**
	 * The target type is given as a TestRunTypeEnum, while TestRunService.getTestRunType reports a
	 * boxed Integer.
	 */
	public void convertTestCaseType(final Long testCaseId, final TestRunTypeEnum type)
			throws InvalidDataException;

	/**
	 * Both statuses are Strings; testCaseId is a Long, like the ids used above.
	 */
	public void updateLatestAndPreviousRunStatus(String latestStatus, String previousStatus, Long testCaseId) throws InvalidDataException;

	public void updateAutomationTestIdentifier(String automationTestIdentifier, Long testCaseId) throws InvalidDataException;
	
	/**
	 * Has a per-test-case form and a per-plan form, and both return a Long.
	 */
	public Long getForecast(Long testCaseId) throws InvalidDataException;
	
	public Long getTestPlanForecast(Long testPlanId) throws InvalidDataException;
	
	/**
	 * Both updates report their outcome as a boolean.
	 */
	public boolean updateTestCaseEstimate(Long testCaseId, Long estimate) throws InvalidDataException;

	public boolean updateTestCaseForecast(Long testCaseId, Long forecast) throws InvalidDataException;
}
