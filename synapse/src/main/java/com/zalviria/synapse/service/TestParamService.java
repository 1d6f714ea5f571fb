/*
 * Declares the parameter model for test cases. Parameters are scoped by a scope code and a
 * reference id and hold String values. Test steps link to parameters, and iterations of a test
 * case bind step-parameter links to parameter values. Run iterations and run parameter values are
 * tied to a test run id. Definition entities use Integer ids, while test cases and projects use
 * Long ids. getDefaultTestRunIteration is the only method that declares no InvalidDataException.
 */
package com.zalviria.synapse.service;

import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.bean.IterationParamOutputBean;
import com.zalviria.synapse.bean.RunParamValueOutputBean;
import com.zalviria.synapse.bean.TestIterationOutputBean;
import com.zalviria.synapse.bean.TestParamOutputBean;
import com.zalviria.synapse.bean.TestParamValueOutputBean;
import com.zalviria.synapse.bean.TestRunIterationOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.bean.TestStepParamOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.Collection;
import java.util.List;

public interface TestParamService {

	/**
	 * Takes the moved iteration id and a reference iteration id; both are Integer, so a swapped
	 * call still compiles.
	 */
	public void reorderTestIteration(Integer iterationId, Integer referenceIterationId) throws InvalidDataException;

	/**
	 * scope is an Integer scope code, and scopeRefId the Long id of the project or test case the
	 * scope refers to.
	 */
	public TestParamOutputBean createTestParam(String name, Integer scope, Long scopeRefId) throws InvalidDataException;

	public TestParamValueOutputBean createTestParamValue(Integer paramId, String value) throws InvalidDataException;

	/**
	 * Takes only a new name and returns a boolean rather than the updated bean, unlike
	 * updateTestParamValue.
	 */
	public boolean updateTestParam(Integer paramId, String name) throws InvalidDataException;

	public TestParamValueOutputBean updateTestParamValue(Integer paramValueId, String value) throws InvalidDataException;

	public TestParamOutputBean getTestParam(Integer paramId) throws InvalidDataException;

	/**
	 * A parameter is found by name plus the same scope and scopeRefId arguments that
	 * createTestParam takes.
	 */
	public TestParamOutputBean getTestParamByName(String paramName, Integer scope, Long scopeRefId) throws InvalidDataException;

	public TestParamValueOutputBean getTestParamValue(Integer paramValueId) throws InvalidDataException;

	public Collection<TestParamValueOutputBean> getTestParamValues(Integer paramId) throws InvalidDataException;

	public boolean deleteTestParam(Integer paramId) throws InvalidDataException;

	public boolean deleteTestParamValue(Integer paramValueId) throws InvalidDataException;

	public Collection<TestParamOutputBean> getProjectTestParams(Long projectId) throws InvalidDataException;
	
	public Collection<TestParamOutputBean> getTestCaseTestParams(Long testCaseId) throws InvalidDataException;

	/**
	 * Links a step and a parameter for the part of the step given by paramRef; getTestStepParam
	 * finds the link by step and parameter alone.
	 */
	public TestStepParamOutputBean createTestStepParam(Integer stepId, Integer paramId, Integer paramRef)
			throws InvalidDataException;

	public TestStepParamOutputBean getTestStepParam(Integer stepId, Integer paramId) throws InvalidDataException;

	public Collection<TestStepParamOutputBean> getTestStepParams(Integer stepId) throws InvalidDataException;

	public Collection<TestStepParamOutputBean> getTestStepParams(Integer stepId, Integer paramRef) throws InvalidDataException;

	public Collection<TestStepParamOutputBean> getTestStepParamsByTestCase(Long testCaseId) throws InvalidDataException;

	public boolean deleteTestStepParam(Integer stepParamId) throws InvalidDataException;

	public TestIterationOutputBean createTestIteration(String name, Integer position, Long testCaseId)
			throws InvalidDataException;

	/**
	 * Needs the Long testCaseId along with the Integer iterationId, while getTestIteration takes
	 * the iteration id alone.
	 */
	public boolean deleteTestIteration(Long testCaseId, Integer iterationId) throws InvalidDataException;

	public TestIterationOutputBean getTestIteration(Integer iterationId) throws InvalidDataException;

	public Collection<TestIterationOutputBean> getTestIterations(Long testCaseId) throws InvalidDataException;

	/**
	 * Ties an iteration to a test step parameter link id, not a plain parameter id, and to one
	 * parameter value id.
	 */
	public IterationParamOutputBean createTestIterationParam(Integer iterationId, Integer testStepParamId, Integer paramValueId)
			throws InvalidDataException;

	/**
	 * Removal takes paramId, whereas createTestIterationParam takes testStepParamId.
	 */
	public void deleteTestIterationParam(Integer iterationId, Integer paramId) throws InvalidDataException;

	public TestRunIterationOutputBean createIterationsStepsAndParamValues(TestRun testRun,
			List<TestStepOutputBean> testSteps) throws InvalidDataException;

	/**
	 * type is an Integer code and status is a String; updateTestRunIterationStatus later changes
	 * status by runIterationId.
	 */
	public TestRunIterationOutputBean createTestRunIteration(Integer testRunId, Integer iterationId, String name,
			Integer type, String status) throws InvalidDataException;

	public boolean updateTestRunIterationStatus(Integer runIterationId, String status) throws InvalidDataException;

	public TestRunIterationOutputBean getTestRunIteration(Integer runIterationId) throws InvalidDataException;

	/**
	 * Looks up by testRunId rather than runIterationId and declares no checked exception.
	 */
	public TestRunIterationOutputBean getDefaultTestRunIteration(Integer testRunId);

	/**
	 * paramRef is an Integer here; value is a String, as createTestParamValue takes.
	 */
	public RunParamValueOutputBean createRunParamValue(Integer runIterationId, Integer testRunStepId,
			String param, String value, Integer paramRef) throws InvalidDataException;

	/**
	 * Usage counts come back as Integer objects, for a whole parameter here and for a single value
	 * in the method below.
	 */
	public Integer getUsageCountOfTestParam(Integer paramId) throws InvalidDataException;

	public Integer getUsageCountOfTestParamValue(Integer paramValueId) throws InvalidDataException;

}
