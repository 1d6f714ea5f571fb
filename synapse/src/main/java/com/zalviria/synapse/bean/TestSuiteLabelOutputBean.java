/*
 * Read-only view over a persisted TestSuiteLabel: each getter reads the AO at call time instead of
 * copying values, and getTestSuiteId follows the label's link to its suite.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestSuiteLabel;

public class TestSuiteLabelOutputBean {

    private TestSuiteLabel testSuiteLabelAO;
    
    public TestSuiteLabelOutputBean(TestSuiteLabel testSuiteLabelAO) {
        this.testSuiteLabelAO = testSuiteLabelAO;
    }
    
    public String getLabel(){
        return testSuiteLabelAO.getLabel();
    }
    
    public Integer getID(){
        return testSuiteLabelAO.getID();
    }

    public Integer getTestSuiteId(){
        return testSuiteLabelAO.getTestSuite().getID();
    }
}
