/*
 * Keeps the passed, failed, not-tested and blocked run counts for a test cycle, together with the
 * color of each status.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.enums.TestRunStatusEnum;

/**
 * POJO class for tracking run status counts for a test cycle.
 *
 */
public class TestCycleRunStatusCountBean {
    
    /**
     * Counts start at zero and change only through the setters; nothing here tallies runs.
     */
    private int passedCount = 0;
    private int failedCount = 0;
    private int notTestedCount = 0;
    private int blockedCount = 0;
	
	
	/**
	 * Each color is read from the run status enum's lozenge when the bean is created. There are no
	 * setters for the colors, so they stay fixed for the life of the instance.
	 */
	private String passedColor = TestRunStatusEnum.PASSED.getLozenge().getColor();

	private String failedColor = TestRunStatusEnum.FAILED.getLozenge().getColor();

	private String notTestedColor = TestRunStatusEnum.NOT_TESTED.getLozenge().getColor();

	private String blockedColor = TestRunStatusEnum.BLOCKED.getLozenge().getColor();


	

	public int getPassedCount() {
		return passedCount;
	}

	public void setPassedCount(int passedCount) {
		this.passedCount = passedCount;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public void setFailedCount(int failedCount) {
		this.failedCount = failedCount;
	}

	public int getNotTestedCount() {
		return notTestedCount;
	}

	public void setNotTestedCount(int notTestedCount) {
		this.notTestedCount = notTestedCount;
	}

	public int getBlockedCount() {
		return blockedCount;
	}

	public void setBlockedCount(int blockedCount) {
		this.blockedCount = blockedCount;
	}

	public String getPassedColor() {
		return passedColor;
	}

	public String getFailedColor() {
		return failedColor;
	}

	public String getNotTestedColor() {
		return notTestedColor;
	}

	public String getBlockedColor() {
		return blockedColor;
	}
}
