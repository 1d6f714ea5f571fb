/*
 * Stores and reads test parameters, their values, the links from test steps to parameters and test
 * iterations through ActiveObjects, and turns them into output beans. Parameters and values get an
 * ordering number from the sequence manager when created, and iterations can be reordered through
 * it. A test case's iterations bind a step's parameter link to one value. When a run starts,
 * createIterationsStepsAndParamValues copies each iteration into run iterations, run steps and run
 * parameter values, so the run keeps its own rows. Most lookups return null instead of an empty
 * collection when nothing matches.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapse.ao.IterationParam;
import com.zalviria.synapse.ao.RunParamValue;
import com.zalviria.synapse.ao.TestCaseDetails;
import com.zalviria.synapse.ao.TestIteration;
import com.zalviria.synapse.ao.TestParam;
import com.zalviria.synapse.ao.TestParamValue;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.ao.TestRunIteration;
import com.zalviria.synapse.ao.TestStep;
import com.zalviria.synapse.ao.TestStepParam;
import com.zalviria.synapse.bean.IterationParamOutputBean;
import com.zalviria.synapse.bean.RunParamValueOutputBean;
import com.zalviria.synapse.bean.TestIterationDisplayBean;
import com.zalviria.synapse.bean.TestIterationOutputBean;
import com.zalviria.synapse.bean.TestParamOutputBean;
import com.zalviria.synapse.bean.TestParamValueOutputBean;
import com.zalviria.synapse.bean.TestRunIterationOutputBean;
import com.zalviria.synapse.bean.TestRunStepOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.bean.TestStepParamOutputBean;
import com.zalviria.synapse.enums.TestParamScopeEnum;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.manager.SequenceManager;
import com.zalviria.synapse.manager.TestParamManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class DefaultTestParamManager implements TestParamManager
{
    /**
     * Every read, create, delete and count in this class goes through this one ActiveObjects
     * instance.
     */
    private ActiveObjects activeObjects;
    /**
     * Gives ordering numbers to new parameters, values and iterations, and moves iterations within
     * a test case.
     */
    private final SequenceManager sequenceManager;

    private final static Logger log = Logger.getLogger(DefaultTestParamManager.class);

    /**
     * Both collaborators are supplied by the caller and kept as they are; nothing here checks them
     * for null.
     */
    public DefaultTestParamManager(ActiveObjects activeObjects, SequenceManager sequenceManager)
    {
        this.activeObjects = activeObjects;
        this.sequenceManager = sequenceManager;
    }

    /**
     * Creates a parameter row for the given scope and scope id and asks for its sequence with NAME
     * as the key, in the same way that values use their parent parameter id. Returns null only if
     * the created entity is null.
     */
    @Override
    public TestParamOutputBean createTestParam(String name, Integer scope, Long scopeRefId)
    {
        TestParam param = activeObjects.create(TestParam.class,
                new DBParam("NAME", name),
                new DBParam("SCOPE", scope),
                new DBParam("SCOPE_REF_ID", scopeRefId),
                new DBParam("SEQUENCE", sequenceManager.getNextSequence(TestParam.class, new DBParam("NAME", name))),
                new DBParam("SEQ_BALANCER", 1));
        if (param != null)
            return new TestParamOutputBean(param);
        else
            return null;

    }

    @Override
    public TestParamValueOutputBean createTestParamValue(Integer testParamId, String value)
    {
        // The sequence is keyed on TEST_PARAM_ID, so values are ordered within their parameter.
        TestParamValue paramValue = activeObjects.create(TestParamValue.class,
                new DBParam("TEST_PARAM_ID", testParamId),
                new DBParam("VALUE", value),
                new DBParam("SEQUENCE", sequenceManager.getNextSequence(TestParamValue.class, new DBParam("TEST_PARAM_ID", testParamId))),
                new DBParam("SEQ_BALANCER", 1));

        if (paramValue != null)
            return new TestParamValueOutputBean(paramValue);
        else
            return null;
    }

    /**
     * Changes only the name; scope and sequence stay as they were. Returns false when no row has
     * that id, so callers can tell a missing parameter from a saved one.
     */
    @Override
    public boolean updateTestParam(Integer testParamId, String name)
    {
        TestParam testParam = activeObjects.get(TestParam.class, testParamId);
        if (testParam != null)
        {
            testParam.setName(name);
            testParam.save();
            return true;
        }
        return false;
    }

    /**
     * Unlike updateTestParam, this returns the saved value as a bean, or null when the id matches
     * no row.
     */
    @Override
    public TestParamValueOutputBean updateTestParamValue(Integer testParamValueId, String value)
    {
        TestParamValue paramValue = activeObjects.get(TestParamValue.class, testParamValueId);
        if (paramValue != null)
        {
            paramValue.setValue(value);
            paramValue.save();
            return new TestParamValueOutputBean(paramValue);
        }
        return null;

    }

    @Override
    public TestParamOutputBean getTestParam(Integer testParamId)
    {
        TestParam param = activeObjects.get(TestParam.class, testParamId);
        if (param != null)
            return new TestParamOutputBean(param);
        return null;
    }

    /**
     * All three columns must match. If several rows share the name in one scope, the first row the
     * query returns is used and the others are ignored.
     */
    @Override
    public TestParamOutputBean getTestParamByName(String testParamName, Integer scope, Long scopeRefId)
    {
        TestParam[] params = activeObjects.find(TestParam.class, Query.select().where("NAME = ? AND SCOPE = ? AND SCOPE_REF_ID = ? ", testParamName, scope, scopeRefId));
        if (params != null && params.length > 0)
            return new TestParamOutputBean(params[0]);
        return null;
    }

    @Override
    public TestParamValueOutputBean getTestParamValue(Integer testParamValueId)
    {
        TestParamValue param = activeObjects.get(TestParamValue.class, testParamValueId);
        if (param != null)
            return new TestParamValueOutputBean(param);
        return null;
    }

    /**
     * Looks a value up by its text within one parameter, for example to see whether the value
     * already exists before creating it; with duplicates the first row found wins.
     */
    @Override
    public TestParamValueOutputBean getTestParamValueByName(Integer testParamId, String value)
    {
        TestParamValue[] params = activeObjects.find(TestParamValue.class, Query.select().where("TEST_PARAM_ID = ? AND VALUE = ? ", testParamId, value));
        if (params != null && params.length > 0)
            return new TestParamValueOutputBean(params[0]);
        return null;
    }

    /**
     * Returns null, not an empty list, when the parameter has no values, so callers must check for
     * null before iterating.
     */
    @Override
    public Collection<TestParamValueOutputBean> getTestParamValues(Integer testParamId)
    {
        TestParamValue[] testParamValues = activeObjects.find(TestParamValue.class, Query.select().where("TEST_PARAM_ID = ? ", testParamId));

        List<TestParamValueOutputBean> values = new ArrayList<TestParamValueOutputBean>();
        if (testParamValues != null && testParamValues.length > 0)
        {
            for (TestParamValue value : testParamValues)
            {
                values.add(new TestParamValueOutputBean(value));
            }
            return values;
        }
        return null;

    }

    /**
     * Deletes only the parameter row itself; its values and step links are not touched here, so
     * callers that need them gone must call deleteTestParamValues or deleteTestStepParam as well.
     */
    @Override
    public boolean deleteTestParam(Integer testParamaId)
    {
        TestParam testParam = activeObjects.get(TestParam.class, testParamaId);
        if (testParam != null)
        {
            activeObjects.delete(testParam);
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteTestParamValue(Integer testParamValueId)
    {
        TestParamValue testParamValue = activeObjects.get(TestParamValue.class, testParamValueId);
        if (testParamValue != null)
        {
            activeObjects.delete(testParamValue);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the query returns an array, even an empty one, so true does not mean
     * that any row was deleted.
     */
    @Override
    public boolean deleteTestParamValues(Integer testParamId)
    {
        TestParamValue[] testParamValues = activeObjects.find(TestParamValue.class, Query.select().where("TEST_PARAM_ID = ?", testParamId));
        if (testParamValues != null)
        {
            activeObjects.delete(testParamValues);
            return true;
        }
        return false;
    }

    /**
     * Filters on the project-level scope code from TestParamScopeEnum, so test-case-level
     * parameters with the same numeric ref id are never mixed in; returns null when there are
     * none.
     */
    @Override
    public Collection<TestParamOutputBean> getProjectTestParams(Long projectId)
    {
        TestParam[] testParams = activeObjects.find(TestParam.class, Query.select().where("SCOPE = ? AND SCOPE_REF_ID = ?",
                TestParamScopeEnum.PROJECT_LEVEL.getScope(), projectId));
        if (testParams != null && testParams.length > 0)
        {
            List<TestParamOutputBean> params = new ArrayList<TestParamOutputBean>();
            for (TestParam testParam : testParams)
            {
                params.add(new TestParamOutputBean(testParam));
            }
            return params;

        }
        return null;
    }

    /**
     * Same as getProjectTestParams but with the test-case-level scope code, so here SCOPE_REF_ID
     * holds a test case id.
     */
    @Override
    public Collection<TestParamOutputBean> getTestCaseTestParams(Long testCaseId)
    {
        TestParam[] testParams = activeObjects.find(TestParam.class, Query.select().where("SCOPE = ? AND SCOPE_REF_ID = ?",
                TestParamScopeEnum.TEST_CASE_LEVEL.getScope(), testCaseId));
        if (testParams != null && testParams.length > 0)
        {
            List<TestParamOutputBean> params = new ArrayList<TestParamOutputBean>();
            for (TestParam testParam : testParams)
            {
                params.add(new TestParamOutputBean(testParam));
            }
            return params;
        }
        return null;

    }

    /**
     * Links a test step to a parameter; paramRef is stored as given and later copied into each run
     * parameter value made from this link.
     */
    @Override
    public TestStepParamOutputBean createTestStepParam(Integer stepId, Integer testParamId, Integer paramRef)
    {
        TestStepParam testStepParam = activeObjects.create(TestStepParam.class,
                new DBParam("TEST_STEP_ID", stepId),
                new DBParam("TEST_PARAM_ID", testParamId),
                new DBParam("PARAM_REF", paramRef));

        if (testStepParam != null)
            return new TestStepParamOutputBean(testStepParam);
        return null;
    }

    /**
     * Returns a bean only when exactly one link matches; zero matches and also two or more give
     * null.
     */
    @Override
    public TestStepParamOutputBean getTestStepParam(Integer stepId, Integer testParamId)
    {
        TestStepParam[] params = activeObjects.find(TestStepParam.class, Query.select().where("TEST_STEP_ID = ? AND TEST_PARAM_ID = ? ", stepId, testParamId));
        if (params != null && params.length == 1)
            return new TestStepParamOutputBean(params[0]);
        return null;
    }

    /**
     * The list is built before the query but returned only when it has items; a step with no
     * parameter links yields null.
     */
    @Override
    public Collection<TestStepParamOutputBean> getTestStepParams(Integer stepId)
    {
        List<TestStepParamOutputBean> testParams = new ArrayList<TestStepParamOutputBean>();
        TestStepParam[] params = activeObjects.find(TestStepParam.class, Query.select().where("TEST_STEP_ID = ? ", stepId));
        if (params != null && params.length > 0)
        {
            for (TestStepParam testStepParam : params)
            {
                testParams.add(new TestStepParamOutputBean(testStepParam));
            }
            return testParams;
        }
        return null;
    }

    /**
     * Narrows getTestStepParams to the links that carry the given paramRef; null when none match.
     */
    @Override
    public Collection<TestStepParamOutputBean> getTestStepParams(Integer stepId, Integer paramRef)
    {
        List<TestStepParamOutputBean> testParams = new ArrayList<TestStepParamOutputBean>();
        TestStepParam[] params = activeObjects.find(TestStepParam.class, Query.select().where("TEST_STEP_ID = ? AND PARAM_REF = ?", stepId, paramRef));
        if (params != null && params.length > 0)
        {
            for (TestStepParam testStepParam : params)
            {
                testParams.add(new TestStepParamOutputBean(testStepParam));
            }
            return testParams;
        }
        return null;
    }

    /**
     * Walks from the test case details to their steps and then to each step's parameter links,
     * putting every link into one flat list.
     */
    @Override
    public Collection<TestStepParamOutputBean> getTestStepParamsByTestCase(Long testCaseId)
    {
        List<TestStepParamOutputBean> testParams = new ArrayList<TestStepParamOutputBean>();
        // Only the first details row found for the test case is used.
        TestCaseDetails[] testCaseDetails = activeObjects.find(TestCaseDetails.class, Query.select().where(" TC_ID = ?", testCaseId));
        if (testCaseDetails != null && testCaseDetails.length > 0)
        {
            TestStep[] testSteps = testCaseDetails[0].getTestSteps();
            if (testSteps != null && testSteps.length > 0)
            {
                for (TestStep testStep : testSteps)
                {
                    TestStepParam[] testStepParams = testStep.getTestStepParams();
                    if (testStepParams != null && testStepParams.length > 0)
                    {
                        for (TestStepParam testStepParam : testStepParams)
                        {
                            testParams.add(new TestStepParamOutputBean(testStepParam));
                        }
                    }
                }
                // Once the test case has steps, the list is returned even if no step has links, so
                // the result can be empty here but null when there are no details or no steps.
                return testParams;
            }

        }
        return null;
    }

    @Override
    public boolean deleteTestStepParam(Integer stepParamId)
    {
        TestStepParam testStepParam = activeObjects.get(TestStepParam.class, stepParamId);
        if (testStepParam != null)
        {
            activeObjects.delete(testStepParam);
            return true;
        }
        return false;
    }

    /**
     * The sequence is keyed on TEST_CASE, so iterations are numbered within their test case,
     * separately from the ORDER_NUMBER the caller passes in.
     */
    @Override
    public TestIterationOutputBean createTestIteration(String name, Integer orderNumber, Long testCaseId)
    {
        TestIteration testCaseIteration = activeObjects.create(TestIteration.class,
                new DBParam("NAME", name),
                new DBParam("ORDER_NUMBER", orderNumber),
                new DBParam("TEST_CASE", testCaseId),
                new DBParam("SEQUENCE", sequenceManager.getNextSequence(TestIteration.class, new DBParam("TEST_CASE", testCaseId))),
                new DBParam("SEQ_BALANCER", 1));

        if (testCaseIteration != null)
        {
            return new TestIterationOutputBean(testCaseIteration);
        }
        return null;
    }

    /**
     * Overwrites both name and orderNumber, so a caller that only renames must pass the current
     * order number back or the position changes.
     */
    @Override
    public TestIterationOutputBean updateTestIteration(Integer testIterationId, String name, Integer orderNumber)
    {
        TestIteration testIteration = activeObjects.get(TestIteration.class, testIterationId);
        if (testIteration != null)
        {
            testIteration.setName(name);
            testIteration.setOrderNumber(orderNumber);
            testIteration.save();
            return new TestIterationOutputBean(testIteration);
        }
        return null;
    }

    /**
     * The sequence manager receives the TEST_CASE of the moved iteration as its scope, so the move
     * stays among that test case's iterations; nothing happens when the id matches no iteration.
     */
    @Override
    public void reorderTestIteration(Integer testIterationId, Integer reftestIterationId)
    {
        log.debug("inside default testparammanager to reorder TestIteration " + testIterationId + ", " + reftestIterationId);
        TestIteration testIteration = activeObjects.get(TestIteration.class, testIterationId);
        if (testIteration != null)
        {
            sequenceManager.updateSequence(TestIteration.class, new DBParam("TEST_CASE", testIteration.getTestCase()), testIterationId, reftestIterationId);
        }
    }

    /**
     * The iteration's parameter bindings are deleted first, then the iteration, so no
     * IterationParam row is left pointing at a removed iteration.
     */
    @Override
    public boolean deleteTestIteration(Integer testIterationId)
    {
        TestIteration testIteration = activeObjects.get(TestIteration.class, testIterationId);
        if (testIteration != null)
        {
            activeObjects.delete(testIteration.getIterationParams());
            activeObjects.delete(testIteration);
            return true;
        }
        return false;
    }

    @Override
    public TestIterationOutputBean getTestIteration(Integer testIterationId)
    {
        TestIteration testIteration = activeObjects.get(TestIteration.class, testIterationId);
        if (testIteration != null)
        {
            return new TestIterationOutputBean(testIteration);
        }
        return null;
    }

    /**
     * Sorted by ORDER_NUMBER, not by sequence. Each item is a TestIterationDisplayBean, a
     * TestIterationOutputBean subtype, so callers get the display form; null when the test case
     * has no iterations.
     */
    @Override
    public Collection<TestIterationOutputBean> getTestIterations(Long testCaseId)
    {
        List<TestIterationOutputBean> testCaseIterations = new ArrayList<TestIterationOutputBean>();
        TestIteration[] iterations = activeObjects.find(TestIteration.class, Query.select().where("TEST_CASE = ? ", testCaseId).order(" ORDER_NUMBER ASC"));
        if (iterations != null && iterations.length > 0)
        {
            for (TestIteration testCaseIteration : iterations)
            {
                testCaseIterations.add(new TestIterationDisplayBean(testCaseIteration));
            }
            return testCaseIterations;
        }
        return null;
    }

    /**
     * Binds one step parameter link to one parameter value inside an iteration;
     * createIterationsStepsAndParamValues later reads these rows to fill a run.
     */
    @Override
    public IterationParamOutputBean createTestIterationParam(Integer iterationId, Integer testStepParamId, Integer paramValueId)
    {
        IterationParam iterationParam = activeObjects.create(IterationParam.class,
                new DBParam("TEST_ITERATION_ID", iterationId),
                new DBParam("TEST_STEP_PARAM_ID", testStepParamId),
                new DBParam("TEST_PARAM_VALUE_ID", paramValueId));

        if (iterationParam != null)
            return new IterationParamOutputBean(iterationParam);
        return null;
    }

    /**
     * Removes every binding for that iteration and step link pair, so duplicates made by repeated
     * createTestIterationParam calls go as well.
     */
    @Override
    public void deleteTestIterationParam(Integer iterationId, Integer testStepParamId)
    {
        IterationParam[] iterationParams = activeObjects.find(IterationParam.class, Query.select().where("TEST_ITERATION_ID = ? AND TEST_STEP_PARAM_ID = ? ",
                iterationId, testStepParamId));
        if (iterationParams != null && iterationParams.length > 0)
            activeObjects.delete(iterationParams);
    }

    /**
     * Builds the run-time copy of a test case for a new run; it always returns null, so callers
     * learn about the created rows only through later lookups.
     */
    @Override
    public TestRunIterationOutputBean createIterationsStepsAndParamValues(TestRun testRun, List<TestStepOutputBean> testStepBeans)
    {
        // Iterations are processed in ORDER_NUMBER order, so run iterations are created in that
        // order too.
        TestIteration[] testCaseIterations = activeObjects.find(TestIteration.class, Query.select().where("TEST_CASE = ?", testRun.getTcId()).order(" ORDER_NUMBER ASC"));
        // One helper is made per call and used for every run step created below.
        TestRunManagerHelper testRunManagerHelper = new TestRunManagerHelper(activeObjects, null, null);
        // With iterations, each one gets its own set of run steps. For example, 2 iterations and 3
        // step beans give 2 parameterized run iterations and 6 run steps.
        if (testCaseIterations != null && testCaseIterations.length > 0)
        {
            for (TestIteration testCaseIteration : testCaseIterations)
            {
                // Each run iteration starts as not tested and keeps the id of the test iteration
                // it came from.
                TestRunIterationOutputBean testRunIteration = createTestRunIteration(testRun.getID(), testCaseIteration.getID(), testCaseIteration.getName(),
                        TestRunIterationOutputBean.ITERATION_TYPE_PARAMETERIZED, TestRunStatusEnum.NOT_TESTED.getName());

                IterationParam[] iterationParams = testCaseIteration.getIterationParams();
                // Groups this iteration's bindings by the id of the test step that owns the linked
                // parameter, so each step bean below finds its bindings with one map lookup
                // instead of scanning every binding.
                Map<Integer, List<IterationParam>> stepParamsMap = new HashMap<Integer, List<IterationParam>>();
                if (iterationParams != null && iterationParams.length > 0)
                {
                    for (IterationParam iterationParam : iterationParams)
                    {
                        List<IterationParam> params = stepParamsMap.get(iterationParam.getTestStepParam().getTestStep().getID());
                        if (params == null)
                        {
                        	params = new ArrayList<IterationParam>();
                            stepParamsMap.put(iterationParam.getTestStepParam().getTestStep().getID(), params);
                        }
                        params.add(iterationParam);
                    }
                }

                // A null step list still leaves the run iteration created, just with no steps.
                if (testStepBeans != null)
                {
                    for (TestStepOutputBean testStepBean : testStepBeans)
                    {
                        TestRunStepOutputBean testRunStepOutputBean = testRunManagerHelper.createTestRunStep(testRun, testRunIteration, testStepBean);

                        // Step beans are matched to bindings by step id. If bindings exist for
                        // steps 5 and 7 and the beans are 5, 6 and 7, then all three get run steps
                        // but only 5 and 7 get run parameter values.
                        List<IterationParam> params = stepParamsMap.get(testStepBean.getID());
                        if (params != null && params.size() > 0)
                        {
                            for (IterationParam param : params)
                            {
                                // The parameter name and value text are copied into the run row,
                                // together with the link's paramRef, not referenced by id.
                                createRunParamValue(testRunIteration.getId(), testRunStepOutputBean.getID(), param.getTestStepParam().getTestParam().getName(),
                                        param.getTestParamValue().getValue(), param.getTestStepParam().getParamRef());
                            }
                        }
                    }
                }
            }
        } else
        {
            // With no iterations, one default run iteration is made with reference id 0 and the
            // default name and type, and the steps are created under it with no parameter values.
            TestRunIterationOutputBean testRunIteration = createTestRunIteration(testRun.getID(), 0, TestRunIterationOutputBean.ITERATION_NAME_DEFAULT,
                    TestRunIterationOutputBean.ITERATION_TYPE_DEFAULT,
                    TestRunStatusEnum.NOT_TESTED.getName());
            if (testStepBeans != null)
            {
                for (TestStepOutputBean testStepBean : testStepBeans)
                {
                    testRunManagerHelper.createTestRunStep(testRun, testRunIteration, testStepBean);
                }
            }
        }

        return null;
    }

    /**
     * Stores status as the given string and TYPE as the given integer; callers pass
     * TestRunIterationOutputBean constants and TestRunStatusEnum names.
     */
    @Override
    public TestRunIterationOutputBean createTestRunIteration(Integer runId, Integer testCaseItrationRefId, String name, Integer iterationType, String status)
    {
        TestRunIteration testRunIteration = activeObjects.create(TestRunIteration.class,
                new DBParam("TEST_RUN_ID", runId),
                new DBParam("TEST_ITERATION_REF_ID", testCaseItrationRefId),
                new DBParam("NAME", name),
                new DBParam("TYPE", iterationType),
                new DBParam("STATUS", status));

        if (testRunIteration != null)
            return new TestRunIterationOutputBean(testRunIteration);
        return null;
    }

    /**
     * Overwrites the status string with no check of its value; returns false only when the run
     * iteration id matches no row.
     */
    @Override
    public boolean updateTestRunIterationStatus(Integer testRunIterationId, String status)
    {
        TestRunIteration testRunIteration = activeObjects.get(TestRunIteration.class, testRunIterationId);
        if (testRunIteration != null)
        {
            testRunIteration.setStatus(status);
            testRunIteration.save();
            return true;
        }
        return false;
    }

    @Override
    public TestRunIterationOutputBean getTestRunIteration(Integer runIterationId)
    {
        TestRunIteration testRunIteration = activeObjects.get(TestRunIteration.class, runIterationId);
        if (testRunIteration != null)
        {
            return new TestRunIterationOutputBean(testRunIteration);
        }
        return null;
    }

    /**
     * Matches only rows of the run whose TYPE is 0, and returns a bean only when exactly one such
     * row exists; none or several give null.
     */
    @Override
    public TestRunIterationOutputBean getDefaultTestRunIteration(Integer runId)
    {
        TestRunIteration[] testRunIterations = activeObjects.find(TestRunIteration.class, Query.select().where("TEST_RUN_ID = ? AND TYPE = 0", runId));
        if (testRunIterations != null && testRunIterations.length == 1)
        {
            return new TestRunIterationOutputBean(testRunIterations[0]);
        }
        return null;
    }

    /**
     * Holds one parameter's name and value for one run step within one run iteration; paramRef is
     * stored unchanged.
     */
    @Override
    public RunParamValueOutputBean createRunParamValue(Integer runIterationId, Integer testRunStepId, String paramName, String value, Integer paramRef)
    {
        RunParamValue iterationValue = activeObjects.create(RunParamValue.class,
                new DBParam("TEST_RUN_ITERATION_ID", runIterationId),
                new DBParam("TEST_RUN_STEP_ID", testRunStepId),
                new DBParam("PARAM_NAME", paramName),
                new DBParam("PARAM_VALUE", value),
                new DBParam("PARAM_REF", paramRef));

        if (iterationValue != null)
            return new RunParamValueOutputBean(iterationValue);
        else
            return null;
    }

    /**
     * Counts the step links that use the parameter, so zero means no test step references it.
     */
    @Override
    public Integer getUsageCountOfTestParam(Integer testParamId)
    {
        return activeObjects.count(TestStepParam.class, Query.select().where("TEST_PARAM_ID = ? ", testParamId));
    }

    /**
     * Counts iteration bindings that point at this value, so zero means no iteration uses it.
     */
    @Override
    public Integer getUsageCountOfTestParamValue(Integer testParamValueId)
    {
        return activeObjects.count(IterationParam.class, Query.select().where("TEST_PARAM_VALUE_ID = ? ", testParamValueId));
    }
}
