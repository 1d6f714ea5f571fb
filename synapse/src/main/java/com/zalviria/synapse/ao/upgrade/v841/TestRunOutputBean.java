package com.zalviria.synapse.ao.upgrade.v841;

public class TestRunOutputBean {
    
    public static final String LATEST_STATUS_FIELD = "latestStatus";
    private TestRun testRun;
    /**
     * To be used to wrap a TestRun AO object and provide some of its values.
     */
    public TestRunOutputBean(TestRun testRun) {
        // There is no null check here. Every getter dereferences testRun, so a null run fails on
        // first use.
        this.testRun = testRun;
    }
    public Integer getID() {
        return testRun.getID();
    }
    
    public Long getEffort() {
        return testRun.getEffort();
    }
    
    public Long getEstimate() {
        return testRun.getEstimate();
    }
    /**
     * The latest status is read directly from the run's status column.
     */
    public String getLatestStatus() {
        return testRun.getStatus();
    }
}
