/*
 * Wraps a TestRunIteration entity for output and passes its scalar fields straight through. The
 * parent run bean and the lists of step and parameter-value wrappers are built on first request
 * and then cached, so later calls return the same objects. The constants name the default and
 * parameterised iteration types and the default iteration name. Equality and hashing depend only
 * on the entity ID.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.RunParamValue;
import com.zalviria.synapse.ao.TestRunIteration;
import com.zalviria.synapse.ao.TestRunStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

    public class TestRunIterationOutputBean {
        public static Integer ITERATION_TYPE_DEFAULT = 0;
        public static Integer ITERATION_TYPE_PARAMETERIZED = 1;
        public static String ITERATION_NAME_DEFAULT = "Default";

        private TestRunIteration testRunIteration;
        private TestRunOutputBean testRunOutputBean;
        private List<TestRunStepOutputBean> testRunSteps;
        private List<RunParamValueOutputBean> runParamValues;

        public TestRunIterationOutputBean(TestRunIteration testRunIteration) {
            this.testRunIteration = testRunIteration;
        }

        public Integer getId() {
            return testRunIteration.getID();
        }

        public TestRunOutputBean getTestRun() {
            // Built once and reused, so repeated calls share one TestRunOutputBean.
            if(testRunOutputBean == null) {
                testRunOutputBean = new TestRunOutputBean(testRunIteration.getTestRun());
            }
            return testRunOutputBean;
        }

        public Integer getTestIterationRefId() {
            return testRunIteration.getTestIterationRefId();
        }

        public String getName() {
            return testRunIteration.getName();
        }

        public Integer getType() {
            return testRunIteration.getType();
        }

        public String getStatus() {
            return testRunIteration.getStatus();
        }

        /**
         * Each step is wrapped as a TestRunStepDisplayBean. A null or empty step array caches an
         * empty list, so the entity is not queried again.
         */
        public Collection<TestRunStepOutputBean> getTestRunSteps(){
            if(testRunSteps == null) {
                testRunSteps = new ArrayList<>();
                TestRunStep[] steps = testRunIteration.getTestRunSteps();
                if(steps != null && steps.length > 0) {
                    for(TestRunStep step : steps) {
                        testRunSteps.add(new TestRunStepDisplayBean(step));
                    }
                }
            }
            return testRunSteps;
        }

        /**
         * Each value is wrapped in the same order as the entity's array. A null or empty array
         * caches an empty list.
         */
        public List<RunParamValueOutputBean> getRunParamValues(){
            if(runParamValues == null) {
                runParamValues = new ArrayList<>();
                RunParamValue[] values = testRunIteration.getRunParamValues();
                if(values != null && values.length > 0) {
                    for(RunParamValue iterationValue : values) {
                        runParamValues.add(new RunParamValueOutputBean(iterationValue));
                    }
                }
            }
            return runParamValues;
        }

        public Collection<Long> getTestRunBugs(){
            return null;
        }

        @Override
        public boolean equals(Object other){
            // A null argument fails instanceof and so returns false.
            if(!(other instanceof TestRunIterationOutputBean)) {
                return false;
            }
            TestRunIterationOutputBean othr = (TestRunIterationOutputBean)other;
            // The IDs are compared as int values, so two different Integer objects holding the
            // same ID count as equal.
            if(getId().intValue() == othr.getId().intValue()){
                return true;
            }
            return false;
        }

        @Override
        public int hashCode(){
            // Example: ID 25 gives result 25 / 10 = 2 and a hash of 37 * 2 + 25 = 99. A
            // non-positive ID gives 1 / 10 = 0, so the hash equals the ID. Equal IDs always give
            // equal hashes, which keeps hashCode consistent with equals.
            int result = (getId() > 0 ? getId() : 1) / 10 ;
            int temp = getId();
            return 37 * result + temp;
        }
    }
