package com.zalviria.synapse.manager;

import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.bean.IterationParamOutputBean;
import com.zalviria.synapse.bean.RunParamValueOutputBean;
import com.zalviria.synapse.bean.TestIterationOutputBean;
import com.zalviria.synapse.bean.TestParamOutputBean;
import com.zalviria.synapse.bean.TestParamValueOutputBean;
import com.zalviria.synapse.bean.TestRunIterationOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.bean.TestStepParamOutputBean;

import java.util.Collection;
import java.util.List;

/**
 * 
 * Test Parameter Manager handle all the Test Parameter operations
 */

public interface TestParamManager {

	/** Iterations */
	void reorderTestIteration(Integer iterationId, Integer referenceIterationId);
	
	/** Test Params */
	TestParamOutputBean createTestParam(String name, Integer scope, Long scopeRefId);

	/**
	 * Parameter values hang off an Integer paramId.
	 */
	TestParamValueOutputBean createTestParamValue(Integer paramId, String value);

	boolean updateTestParam(Integer paramId, String newName);

	TestParamValueOutputBean updateTestParamValue(Integer valueId, String newValue);

	TestParamOutputBean getTestParam(Integer paramId);

	/**
	 * scope is an Integer here and in createTestParam. getProjectTestParams takes a Long project id.
	 */
	TestParamOutputBean getTestParamByName(String name, Integer scope, Long scopeRefId);

	TestParamValueOutputBean getTestParamValue(Integer valueId);

	TestParamValueOutputBean getTestParamValueByName(Integer paramId, String valueName);

	Collection<TestParamValueOutputBean> getTestParamValues(Integer paramId);

	/**
	 * Deleting a parameter and deleting its values are separate calls.
	 */
	boolean deleteTestParam(Integer paramId);

	boolean deleteTestParamValue(Integer valueId);

	boolean deleteTestParamValues(Integer paramId);

	Collection<TestParamOutputBean> getProjectTestParams(Long projectId);

	Collection<TestParamOutputBean> getTestCaseTestParams(Long testCaseId);
	
	/** TestStepParam */
	TestStepParamOutputBean createTestStepParam(Integer stepId, Integer paramId, Integer paramRef);

	/**
	 * Looks up by step id together with the param id.
	 */
	TestStepParamOutputBean getTestStepParam(Integer stepId, Integer paramId);

	Collection<TestStepParamOutputBean> getTestStepParams(Integer stepId);
	
	/**
	 * The two-argument form narrows by param ref as well as step id.
	 */
	Collection<TestStepParamOutputBean> getTestStepParams(Integer stepId, Integer paramRef);

	Collection<TestStepParamOutputBean> getTestStepParamsByTestCase(Long issueId);

	boolean deleteTestStepParam(Integer stepParamId);
	
	/** Test Iteration */
	TestIterationOutputBean createTestIteration(String name, Integer orderNumber, Long testCaseId);

	TestIterationOutputBean updateTestIteration(Integer iterationId, String name, Integer orderNumber);

	boolean deleteTestIteration(Integer iterationId);

	TestIterationOutputBean getTestIteration(Integer iterationId);
	
	Collection<TestIterationOutputBean> getTestIterations(Long testCaseId);
	
	/** Test Iteration Params */
	IterationParamOutputBean createTestIterationParam(Integer iterationId, Integer testStepParamId, Integer paramValueId);

	/**
	 * Returns nothing, unlike the boolean deletes above.
	 */
	void deleteTestIterationParam(Integer iterationId, Integer testStepParamId);
	
	/** Test Run Iteration */
	TestRunIterationOutputBean createIterationsStepsAndParamValues(TestRun testRun, List<TestStepOutputBean> steps);

	/**
	 * Status is passed as a free string, and the iteration type as an Integer.
	 */
	TestRunIterationOutputBean createTestRunIteration(Integer testRunId, Integer iterationId, String name, Integer iterationType, String status);
	
	boolean updateTestRunIterationStatus(Integer testRunIterationId, String newStatus);

	TestRunIterationOutputBean getTestRunIteration(Integer testRunIterationId);
	
	TestRunIterationOutputBean getDefaultTestRunIteration(Integer testRunId);
	
	/** Test Run Param Values */
	RunParamValueOutputBean createRunParamValue(Integer runIterationId, Integer testRunStepId, String runParamName, String runParamValue, Integer paramRef);

	/**
	 * Usage counts are kept per parameter and per parameter value, and both are returned as
	 * Integer.
	 */
	Integer getUsageCountOfTestParam(Integer paramId);

	Integer getUsageCountOfTestParamValue(Integer valueId);

}
