/*
 * Wraps a TestCaseDetails row, which may be null, and exposes only its estimate.
 */
package com.zalviria.synapse.ao.upgrade.v841;

public class TestCaseDetailsOutputBean {

    private TestCaseDetails testCaseDetailsAO;
    
    public TestCaseDetailsOutputBean(TestCaseDetails testCaseDetails) {
        testCaseDetailsAO = testCaseDetails;
    }
    public Long getEstimate() {
        // A null wrapped row yields null here instead of a NullPointerException.
        if (testCaseDetailsAO != null) {
            return testCaseDetailsAO.getEstimate();   
        }
        else {
            return null;
        }
    }
}
