/*
 * Wraps a test cycle for display: it adds navigation ids, a period clause, time tracking and run
 * status counts, and it builds sorted run beans from the cycle's runs on first request. Callers
 * fill the extra fields through setters after construction. getTestRuns reads the inherited
 * testCycle entity and caches its result in the testRuns field.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.util.comparator.SequenceEntityComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestCycleDisplayBean extends TestCycleOutputBean {

    /**
     * Only the wrapped TestCycle entity is taken from the given bean, so both beans read the same
     * entity.
     */
    public TestCycleDisplayBean(TestCycleOutputBean testCycleOutputBean) {
        super(testCycleOutputBean.testCycle);
    }

    private String stringTpId;
    private Integer prevCycleId;
    private Integer nextCycleId;

    private String periodClause;
    private TimeTrackBean timeTrackBean;

    private List<TestRunDisplayBean> testRuns;

    /**
     * Starts as an empty counter bean, all counts zero, so callers can read counts and colors
     * before any setter runs.
     */
    private TestCycleRunStatusCountBean testCycleRunStatusCountBean = new TestCycleRunStatusCountBean();

    public String getStringTpId() {
        return stringTpId;
    }

    public void setStringTpId(String stringTpId) {
        this.stringTpId = stringTpId;
    }

    public Integer getPrevCycleId() {
        return prevCycleId;
    }

    public void setPrevCycleId(Integer prevCycleId) {
        this.prevCycleId = prevCycleId;
    }

    public Integer getNextCycleId() {
        return nextCycleId;
    }

    public void setNextCycleId(Integer nextCycleId) {
        this.nextCycleId = nextCycleId;
    }

    public String getPeriodClause() {
        return periodClause;
    }

    public void setPeriodClause(String periodClause) {
        this.periodClause = periodClause;
    }

    public TimeTrackBean getTimeTrackBean() {
        return timeTrackBean;
    }

    public void setTimeTrackBean(TimeTrackBean timeTrackBean) {
        this.timeTrackBean = timeTrackBean;
    }

    /**
     * The list is built on the first call and reused after that. If the cycle has no runs, the
     * result is null and the field stays null, so every later call checks the entity again.
     * Example: runs with sequences 3, 1, 2 come back in sequence order as 1, 2, 3, with each run
     * wrapped as a TestRunOutputBean and then as a TestRunDisplayBean.
     */
    public List<TestRunDisplayBean> getTestRuns() {
        if (testRuns == null) {
            TestRun[] testRuns = testCycle.getTestRuns();
            if (testRuns != null && testRuns.length > 0) {
                // The array returned by the entity is sorted in place before it is wrapped.
                Arrays.sort(testRuns, new SequenceEntityComparator());
                this.testRuns = new ArrayList<>();
                for (TestRun testRun : testRuns) {
                    TestRunDisplayBean testRunDisplayBean = new TestRunDisplayBean(new TestRunOutputBean(testRun));
                    this.testRuns.add(testRunDisplayBean);
                }
            }
        }
        // The local array from the block above is out of scope here, so this returns the cached
        // field.
        return testRuns;
    }

    public TestCycleRunStatusCountBean getTestCycleRunStatusCountBean() {
        return testCycleRunStatusCountBean;
    }

    public void setTestCycleRunStatusCountBean(TestCycleRunStatusCountBean testCycleRunStatusCountBean) {
        this.testCycleRunStatusCountBean = testCycleRunStatusCountBean;
    }

}
