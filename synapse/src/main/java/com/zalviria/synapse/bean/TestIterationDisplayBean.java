/*
 * Adds a caller-set state string to the iteration output bean built from a TestIteration entity.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestIteration;

public class TestIterationDisplayBean extends TestIterationOutputBean {

    /**
     * Starts as null until setState is called; this class does not derive it from the iteration.
     */
    private String state;
    
    public TestIterationDisplayBean(TestIteration testIteration) {
        super(testIteration);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

}
