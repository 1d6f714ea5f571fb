package com.zalviria.synapse.service.impl;

import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.bean.IterationParamOutputBean;
import com.zalviria.synapse.bean.RunParamValueOutputBean;
import com.zalviria.synapse.bean.TestIterationDisplayBean;
import com.zalviria.synapse.bean.TestIterationOutputBean;
import com.zalviria.synapse.bean.TestParamOutputBean;
import com.zalviria.synapse.bean.TestParamValueOutputBean;
import com.zalviria.synapse.bean.TestRunIterationOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.bean.TestStepParamOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.TestParamManager;
import com.zalviria.synapse.service.TestParamService;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation class of the TestParamService interface
 *
 */
public class DefaultTestParamService implements TestParamService {

	/**
	 * TestParamManager instance
	 */
	private final TestParamManager testParamManager;

	/**
	 * I18nHelper instance
	 */
	private final I18nHelper i18nHelper;

	/**
	 * Logger instance
	 */
	private static Logger log = Logger.getLogger(DefaultTestParamService.class);

	/***
	 * Constructor
	 * 
	 * @param testParamManager
	 * @param i18nHelper
	 */
	public DefaultTestParamService(TestParamManager testParamManager, I18nHelper i18nHelper) {
		this.testParamManager = testParamManager;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * This method is used to reorder the test iterations
	 * @param testIterationId
	 * @param reftestIterationId
	 * @throws InvalidDataException
	 */
	@Override
	public void reorderTestIteration(Integer testIterationId, Integer reftestIterationId) throws InvalidDataException {
		// Only testIterationId is checked; reftestIterationId may be null and is passed on
		// unchanged.
		log.debug("Entering reorderTestIteration method [testIterationId:" + testIterationId + " and reftestIterationId:" + reftestIterationId
		        + "]");

		log.debug("Reference position record id :" + reftestIterationId);

		if (testIterationId == null) {
			throw new InvalidDataException("TestIterartion Id is invalid");
		}

		testParamManager.reorderTestIteration(testIterationId, reftestIterationId);

	}

	/**
	 * This method is used to create new test param
	 * @param name
	 * @param scope
	 * @param scopeRefId
	 * @return
	 * @throws InvalidDataException
	 */
	public TestParamOutputBean createTestParam(String name, Integer scope, Long scopeRefId) throws InvalidDataException {

		log.debug("Entering createTestParam method [name:" + name + ", scope:" + scope + " and scopeRefId:" + scopeRefId + "]");
		// Null or blank names are rejected first. The name is trimmed before lookup and storage,
		// so "  Browser " is stored as "Browser".
		if (StringUtils.isNotBlank(name)) {
			String trimmedName = name.trim();
			// When scopeRefId is null or not positive, no lookup or create happens, and control
			// falls through to the duplicate-name exception below.
			if (scopeRefId != null && scopeRefId > 0) {
				TestParamOutputBean testParam = testParamManager.getTestParamByName(trimmedName, scope, scopeRefId);
				if (testParam == null) {
					return testParamManager.createTestParam(trimmedName, scope, scopeRefId);
				} else {
					// A param returned by the lookup blocks creation only when its name equals the
					// trimmed input ignoring case. So "browser" against an existing "Browser" is a
					// duplicate.
					if (!trimmedName.equalsIgnoreCase(testParam.getName())) {
						return testParamManager.createTestParam(trimmedName, scope, scopeRefId);
					}
				}
			}
			// The message quotes the name as received, not the trimmed form.
			throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.param.duplicate", name));
		}
		throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.param.empty"));
	}

	/**
	 * This method is used to create new test param value
	 * @param testParamId
	 * @param value
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestParamValueOutputBean createTestParamValue(Integer testParamId, String value) throws InvalidDataException {

		log.debug("Entering createTestParamValue method[testParamId:" + testParamId + " and value:" + value + "]");
		// The rules match createTestParam: blank is rejected, the value is trimmed, and an
		// existing value equal ignoring case counts as a duplicate. There is no scope check; the
		// lookup covers only testParamId.
		if (StringUtils.isNotBlank(value)) {
			String trimmedValue = value.trim();
			TestParamValueOutputBean testParamValue = testParamManager.getTestParamValueByName(testParamId, trimmedValue);
			if (testParamValue == null) {
				return testParamManager.createTestParamValue(testParamId, trimmedValue);
			} else {
				if (!trimmedValue.equalsIgnoreCase(testParamValue.getValue())) {
					return testParamManager.createTestParamValue(testParamId, trimmedValue);
				}
			}
			throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.param.value.duplicate", value));
		}
		throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.param.value.empty"));
	}

	/**
	 * This method is used to update an existing test param
	 * @param testParamId
	 * @param name
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public boolean updateTestParam(Integer testParamId, String name) throws InvalidDataException {
		log.debug("Entering updateTestParam method[testParamId:" + testParamId + " and name:" + name + "]");
		// Unlike the create methods, this does no trimming, blank check or duplicate check; the
		// name goes to the manager as received.
		return testParamManager.updateTestParam(testParamId, name);
	}

	/**
	 * This method is used to update an existing test param value
	 * @param testParamValueId
	 * @param value
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestParamValueOutputBean updateTestParamValue(Integer testParamValueId, String value) throws InvalidDataException {
		log.debug("Entering updateTestParamValue method[testParamValueId:" + testParamValueId + " and value:" + value + "]");
		// The value goes to the manager untrimmed and unchecked.
		return testParamManager.updateTestParamValue(testParamValueId, value);
	}

	/**
	 * This method is used to fetch test param details
	 * @param testParamId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestParamOutputBean getTestParam(Integer testParamId) throws InvalidDataException {
		log.debug("Entering getTestParam method[testParamId:" + testParamId + "]");
		return testParamManager.getTestParam(testParamId);
	}

	/**
	 * This method is used to fetch test param by name
	 * @param testParamName
	 * @param scope
	 * @param scopeRefId
	 * @return
	 * @throws InvalidDataException
	 */
	public TestParamOutputBean getTestParamByName(String testParamName, Integer scope, Long scopeRefId) throws InvalidDataException {
		log.debug("Entering getTestParamByName method[testParamName:" + testParamName + ", scope:" + scope + " and scopeRefId:"
		        + scopeRefId + "]");
		return testParamManager.getTestParamByName(testParamName, scope, scopeRefId);
	}

	/**
	 * This method is used to fetch test param value details
	 * @param testParamValueId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestParamValueOutputBean getTestParamValue(Integer testParamValueId) throws InvalidDataException {
		log.debug("Entering getTestParamValue method[testParamValueId:" + testParamValueId + "]");
		return testParamManager.getTestParamValue(testParamValueId);
	}

	/**
	 * This method is used to fetch all the values for the supplied test param id
	 * @param testParamId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public Collection<TestParamValueOutputBean> getTestParamValues(Integer testParamId) throws InvalidDataException {
		log.debug("Entering getTestParamValues method[testParamId:" + testParamId + "]");
		return testParamManager.getTestParamValues(testParamId);
	}

	/**
	 * This method is used to delete test param
	 * @param testParamId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public boolean deleteTestParam(Integer testParamId) throws InvalidDataException {
		log.debug("Entering deleteTestParam method[testParamId:" + testParamId + "]");
		// When no param is found, the usage check is skipped and both deletes still run.
		TestParamOutputBean testParam = testParamManager.getTestParam(testParamId);
		if (testParam != null) {
			// A param with a usage count above zero cannot be deleted, and the exception names it.
			int testCaseCount = testParamManager.getUsageCountOfTestParam(testParamId);
			if (testCaseCount > 0) {
				throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.param.used", testParam.getName()));
			}
		}
		// Values are deleted first, then the param; the return value reflects only the param
		// delete.
		testParamManager.deleteTestParamValues(testParamId);
		return testParamManager.deleteTestParam(testParamId);
	}

	/**
	 * This method is used to delete test param value
	 * @param testParamValueId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public boolean deleteTestParamValue(Integer testParamValueId) throws InvalidDataException {
		log.debug("Entering deleteTestParamValue method[testParamValueId:" + testParamValueId + "]");
		TestParamValueOutputBean testParamValue = testParamManager.getTestParamValue(testParamValueId);
		// When no value is found, the usage check is skipped and the delete still runs.
		if (testParamValue != null) {
			int iterationCount = testParamManager.getUsageCountOfTestParamValue(testParamValueId);
			if (iterationCount > 0) {
				throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.value.used", testParamValue.getValue()));
			}
		}
		return testParamManager.deleteTestParamValue(testParamValueId);
	}

	/**
	 * This method is used to fetch test params available at the project level
	 * @param projectId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public Collection<TestParamOutputBean> getProjectTestParams(Long projectId) throws InvalidDataException {
		log.debug("Entering getProjectTestParams method[projectId:" + projectId + "]");
		return testParamManager.getProjectTestParams(projectId);
	}

	/**
	 * This method is used to fetch test params available at the test case level
	 * @param testCaseId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public Collection<TestParamOutputBean> getTestCaseTestParams(Long testCaseId) throws InvalidDataException {
		log.debug("Entering getTestCaseTestParams method[testCaseId:" + testCaseId + "]");
		return testParamManager.getTestCaseTestParams(testCaseId);
	}

	/**
	 * This method is used to create new test step param
	 * @param stepId
	 * @param testParamId
	 * @param paramRef
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestStepParamOutputBean createTestStepParam(Integer stepId, Integer testParamId, Integer paramRef) throws InvalidDataException {
		log.debug("Entering createTestStepParam method[stepId:" + stepId + ", testParamId:" + testParamId + " and paramRef:" + paramRef
		        + "]");
		// Duplicates are only looked for within the same stepId and paramRef pair.
		Collection<TestStepParamOutputBean> testStepParams = getTestStepParams(stepId, paramRef);
		if (testStepParams != null && testStepParams.size() > 0) {
			boolean paramFound = false;
			for (TestStepParamOutputBean testStepParam : testStepParams) {
				// Ids are compared by intValue() because == on two Integer objects tests identity,
				// and equal ids outside -128..127 would then look different. If the step already
				// has params, a null testParamId throws NullPointerException here.
				if (testStepParam.getTestParam().getId().intValue() == testParamId.intValue()) {
					paramFound = true;
					break;
				}
			}
			if (!paramFound) {
				return testParamManager.createTestStepParam(stepId, testParamId, paramRef);
			}
		} else {
			return testParamManager.createTestStepParam(stepId, testParamId, paramRef);
		}
		// An already attached param for this step and paramRef yields null, not an exception.
		return null;
	}

	/**
	 * This method is used to fetch test step param details
	 * @param stepId
	 * @param testParamId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestStepParamOutputBean getTestStepParam(Integer stepId, Integer testParamId) throws InvalidDataException {
		log.debug("Entering getTestStepParam method[stepId:" + stepId + " and testParamId:" + testParamId + "]");
		return testParamManager.getTestStepParam(stepId, testParamId);
	}

	/**
	 * This method is used to get all test step params
	 * @param stepId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public Collection<TestStepParamOutputBean> getTestStepParams(Integer stepId) throws InvalidDataException {
		log.debug("Entering getTestStepParams method[stepId:" + stepId + "]");
		return testParamManager.getTestStepParams(stepId);
	}

	/**
	 * This method is used to fetch the test step params based on the paramRef parameter
	 * @param stepId
	 * @param paramRef
	 * @return
	 */
	@Override
	public Collection<TestStepParamOutputBean> getTestStepParams(Integer stepId, Integer paramRef) {
		log.debug("Entering getTestStepParams method[Step id:" + stepId + " and paramRef:" + paramRef + "]");
		return testParamManager.getTestStepParams(stepId, paramRef);
	}

	/**
	 * This method is used to fetch all test step params of all test steps belong to the supplied test case 
	 * @param testCaseId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public Collection<TestStepParamOutputBean> getTestStepParamsByTestCase(Long testCaseId) throws InvalidDataException {
    log.debug("Entering getTestStepParamsByTestCase method[testCaseId:" + testCaseId + "]");
    return testParamManager.getTestStepParamsByTestCase(testCaseId);
  }

	/**
	 * This method is used to delete test step param
	 * @param stepParamId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public boolean deleteTestStepParam(Integer stepParamId) throws InvalidDataException {
		log.debug("Entering deleteTestStepParam method[stepParamId:" + stepParamId + "]");
		return testParamManager.deleteTestStepParam(stepParamId);
	}

	/**
	 * This method is used to create new test iteration
	 * @param name
	 * @param orderNumber
	 * @param testCaseId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestIterationOutputBean createTestIteration(String name, Integer orderNumber, Long testCaseId) throws InvalidDataException {
		log.debug("Entering createTestIteration method[name:" + name + ", orderNumber:" + orderNumber + " and testCaseId:" + testCaseId
		        + "]");
		return testParamManager.createTestIteration(name, orderNumber, testCaseId);
	}

	/**
	 * This method is used to delete test iteration
	 * @param testCaseId
	 * @param testIterationId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public boolean deleteTestIteration(Long testCaseId, Integer testIterationId) throws InvalidDataException {
		log.debug("Entering deleteTestIteration method[testCaseId:" + testCaseId + " and testIterationId:" + testIterationId + "]");
		// A null testCaseId or testIterationId returns false without deleting anything.
		if (testCaseId != null && testIterationId != null) {
			boolean isDeleted = testParamManager.deleteTestIteration(testIterationId);
			if (isDeleted) {
				// After a successful delete, the remaining iterations are renumbered from 1 in the
				// order the manager returns them. Each one is renamed to the localized iteration
				// label plus its number, which overwrites any existing name. For example, deleting
				// the second of three iterations leaves two, numbered 1 and 2, and the former
				// third takes the label followed by " 2".
				Collection<TestIterationOutputBean> testIterations = testParamManager.getTestIterations(testCaseId);
				if (testIterations != null && testIterations.size() > 0) {
					int counter = 1;
					for (TestIterationOutputBean testIteration : testIterations) {
						// Java evaluates arguments left to right, so the name and the order number
						// get the same counter value before counter++ raises it.
						testParamManager.updateTestIteration(testIteration.getId(),
						        i18nHelper.getText("synapse.test.params.label.iteration.name") + " " + counter, counter++);
					}
				}
			}
			return isDeleted;
		}

		return false;
	}

	/**
	 * This method is used to fetch test iteration details
	 * @param testIterationId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestIterationOutputBean getTestIteration(Integer testIterationId) throws InvalidDataException {
		log.debug("Entering getTestIteration method[testIterationId:" + testIterationId + "]");
		return testParamManager.getTestIteration(testIterationId);
	}

	/**
	 * This method is used to fetch all test iterations for the supplied test case id
	 * @param testCaseId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public Collection<TestIterationOutputBean> getTestIterations(Long testCaseId) throws InvalidDataException {
		log.debug("Entering getTestIterations method[testCaseId:" + testCaseId + "]");
		Collection<TestIterationOutputBean> iterations = testParamManager.getTestIterations(testCaseId);
		if (iterations != null && iterations.size() > 0) {
			for (TestIterationOutputBean testIterationOutputBean : iterations) {
				// The cast requires the manager to return TestIterationDisplayBean instances; any
				// other subtype throws ClassCastException.
				TestIterationDisplayBean displayBean = (TestIterationDisplayBean) testIterationOutputBean;
				List<IterationParamOutputBean> iterationParams = displayBean.getIterationParams();
				// testCaseId does not change inside the loop, so this reads the same list once for
				// every iteration.
				Collection<TestStepParamOutputBean> stepParams = testParamManager.getTestStepParamsByTestCase(testCaseId);
				// When either list is null, the iteration keeps whatever state the manager gave
				// it.
				if (iterationParams != null && stepParams != null) {

					// For example, 2 iteration params against 3 step params marks the iteration
					// invalid without checking which params match.
					if (iterationParams.size() != stepParams.size()) {

						// If count of test step params does not match, mark the iteration as invalid
						displayBean.setState(i18nHelper.getText("synapse.core.common.label.invalid"));

						// Do not loop through iteration params, if count does not match
						continue;
					}

					for (IterationParamOutputBean iterationParam : iterationParams) {
						// contains relies on TestStepParamOutputBean equality. With equal counts,
						// one iteration param whose step param is missing from the list marks the
						// iteration invalid. Nothing here sets the state back to valid.
						if (!stepParams.contains(iterationParam.getTestStepParam())) {
							displayBean.setState(i18nHelper.getText("synapse.core.common.label.invalid"));
						}
					}
				}
			}
		}
		return iterations;
	}

	/**
	 * This method is used to create a test iteration param
	 * @param iterationId
	 * @param testStepParamId
	 * @param paramValueId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public IterationParamOutputBean createTestIterationParam(Integer iterationId, Integer testStepParamId, Integer paramValueId)
	        throws InvalidDataException {
		log.debug("Entering createTestIterationParam method[iterationId:" + iterationId + ", testStepParamId:" + testStepParamId
		        + " and paramValueId:" + paramValueId + "]");
		return testParamManager.createTestIterationParam(iterationId, testStepParamId, paramValueId);
	}

	/**
	 * This method is used to delete test iteration param
	 * @param iterationId
	 * @param paramId
	 * @throws InvalidDataException
	 */
	@Override
	public void deleteTestIterationParam(Integer iterationId, Integer paramId) throws InvalidDataException {
		log.debug("Entering deleteTestIterationParam method[iterationId:" + iterationId + " and paramId:" + paramId + "]");
		testParamManager.deleteTestIterationParam(iterationId, paramId);
	}

	/**
	 * This method is used to create test run iteration( at the time of test run creation) 
	 * @param testRun
	 * @param testStepBeans
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestRunIterationOutputBean createIterationsStepsAndParamValues(TestRun testRun, List<TestStepOutputBean> testStepBeans)
	        throws InvalidDataException {
		log.debug("Entering createIterationsStepsAndParamValues method[testRun:" + testRun + " and testStepBeans:" + testStepBeans + "]");
		return testParamManager.createIterationsStepsAndParamValues(testRun, testStepBeans);
	}

	/**
	 * This method is used to create new test run iteration
	 * @param runId
	 * @param testCaseItrationId
	 * @param name
	 * @param type
	 * @param status
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestRunIterationOutputBean createTestRunIteration(Integer runId, Integer testCaseItrationId, String name, Integer type,
	        String status) throws InvalidDataException {
		log.debug("Entering createTestRunIteration method[runId:" + runId + ", testCaseItrationId:" + testCaseItrationId + ", name:" + name
		        + ", type:" + type + " and status:" + status + "]");
		return testParamManager.createTestRunIteration(runId, testCaseItrationId, name, type, status);
	}

	/**
	 * This method is used to update the status of a test run iteration
	 * @param testRunIterationId
	 * @param status
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public boolean updateTestRunIterationStatus(Integer testRunIterationId, String status) throws InvalidDataException {
		log.debug("Entering updateTestRunIterationStatus method[testRunIterationId:" + testRunIterationId + " and status:" + status + "]");
		return testParamManager.updateTestRunIterationStatus(testRunIterationId, status);
	}

	/**
	 * This method is used to fetch the test run iteration details
	 * @param runIterationId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public TestRunIterationOutputBean getTestRunIteration(Integer runIterationId) throws InvalidDataException {
		log.debug("Entering getTestRunIteration method[runIterationId:" + runIterationId + "]");
		return testParamManager.getTestRunIteration(runIterationId);
	}

	/**
	 * This method is used to fetch the default test run iteration details
	 * @param runId
	 * @return
	 */
	@Override
	public TestRunIterationOutputBean getDefaultTestRunIteration(Integer runId) {
		log.debug("Entering getDefaultTestRunIteration method[runId:" + runId + "]");
		return testParamManager.getDefaultTestRunIteration(runId);
	}

	/**
	 * This method is used to create test run param value 
	 * @param runIterationId
	 * @param testRunStepId
	 * @param param
	 * @param value
	 * @param paramRef
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public RunParamValueOutputBean createRunParamValue(Integer runIterationId, Integer testRunStepId, String param, String value,
	        Integer paramRef) throws InvalidDataException {
		log.debug("Entering createRunParamValue method[runIterationId:" + runIterationId + ", testRunStepId:" + testRunStepId + ", param:"
		        + param + ",value:" + value + " and paramRef:" + paramRef + "]");
		return testParamManager.createRunParamValue(runIterationId, testRunStepId, param, value, paramRef);
	}

	/**
	 * This method is used to fetch the usage count of test param
	 * @param testParamId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public Integer getUsageCountOfTestParam(Integer testParamId) throws InvalidDataException {
		log.debug("Entering getUsageCountOfTestParam method[testParamId:" + testParamId + "]");
		return testParamManager.getUsageCountOfTestParam(testParamId);
	}

	/**
	 * This method is used to fetch the usage count of test param value
	 * @param testParamValueId
	 * @return
	 * @throws InvalidDataException
	 */
	@Override
	public Integer getUsageCountOfTestParamValue(Integer testParamValueId) throws InvalidDataException {
		log.debug("Entering getUsageCountOfTestParamValue method[testParamValueId:" + testParamValueId + "]");
		return testParamManager.getUsageCountOfTestParamValue(testParamValueId);
	}

}
