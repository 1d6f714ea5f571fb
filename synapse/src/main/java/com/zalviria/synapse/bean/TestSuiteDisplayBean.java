/*
 * Groups a suite's test runs by the cycle they belong to, on top of the output view of the same
 * suite. The constructor hands only the source bean's testSuiteAO to the parent constructor.
 */
package com.zalviria.synapse.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestSuiteDisplayBean extends TestSuiteOutputBean {

    private Map<TestCycleDisplayBean, List<TestRunOutputBean>> cycleRunMap = new HashMap<TestCycleDisplayBean, List<TestRunOutputBean>>();
    
    public TestSuiteDisplayBean(TestSuiteOutputBean testSuiteOutputBean) {
        super(testSuiteOutputBean.testSuiteAO);
    }
    
    /**
     * The run list for a cycle is created on its first run; grouping follows
     * TestCycleDisplayBean's equals and hashCode, and cycle order is not kept by the HashMap.
     */
    public void addTestRun(TestCycleDisplayBean testCycle, TestRunOutputBean testRun){
        List<TestRunOutputBean> runs = cycleRunMap.get(testCycle);
        if(runs == null){
            runs = new ArrayList<TestRunOutputBean>();
            cycleRunMap.put(testCycle, runs);
        }
        runs.add(testRun);
    }

    public Map<TestCycleDisplayBean, List<TestRunOutputBean>> getCycleRunMap(){
        return cycleRunMap;
    }
}
