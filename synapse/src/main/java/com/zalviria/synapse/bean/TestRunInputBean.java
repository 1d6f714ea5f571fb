package com.zalviria.synapse.bean;

import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.manager.TestParamManager;

/**
 * An input bean holding the values for a TestRun.
 *
 */
public class TestRunInputBean {
    
    /**
     * All fields start null and no setter validates its value. Callers must handle null for every
     * property.
     */
    private Integer runId;
    private Long testCaseId;
    private String testCaseSummary;
    private Integer testCycleId;
    private String testerUserName;
    private String runStatus;
    private String description;
    private Long estimate;
    private TestRunTypeEnum type;
    private TestCaseDetailsOutputBean testCaseDetailsBean;
    private Long tpId;
    /**
     * These user ids sit beside testerUserName. reinitialize clears only the name, so the ids keep
     * their earlier values.
     */
    private Long testerId;
    private Long executorId;
    private TestParamManager testParamManager;
    private Integer testRunIterationId;


    /**
     * @return the testCaseId
     */
    public Long getTestCaseId() {
        return testCaseId;
    }
    /**
     * @param testCaseId the testCaseId to set
     */
    public void setTestCaseId(Long testCaseId) {
        this.testCaseId = testCaseId;
    }
    /**
     * @return the testCaseSummary
     */
    public String getTestCaseSummary() {
        return testCaseSummary;
    }
    /**
     * @param testCaseSummary the testCaseSummary to set
     */
    public void setTestCaseSummary(String testCaseSummary) {
        this.testCaseSummary = testCaseSummary;
    }
    /**
     * @return the testCycleId
     */
    public Integer getTestCycleId() {
        return testCycleId;
    }
    /**
     * @param testCycleId the testCycleId to set
     */
    public void setTestCycleId(Integer testCycleId) {
        this.testCycleId = testCycleId;
    }
    /**
     * @return the testerUserName
     */
    public String getTesterUserName() {
        return testerUserName;
    }
    /**
     * @param testerUserName the testerUserName to set
     */
    public void setTesterUserName(String testerUserName) {
        this.testerUserName = testerUserName;
    }
    /**
     * @return the runStatus
     */
    public String getRunStatus() {
        return runStatus;
    }
    /**
     * @param runStatus the runStatus to set
     */
    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }
    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * @return the estimate
     */
    public Long getEstimate() {
        return estimate;
    }
    /**
     * @param estimate the estimate to set
     */
    public void setEstimate(Long estimate) {
        this.estimate = estimate;
    }

    /**
     * @return the type
     */
    public TestRunTypeEnum getType() {
        return type;
    }
    /**
     * @param type the type to set
     */
    public void setType(TestRunTypeEnum type) {
        this.type = type;
    }
    /**
     * @return the testCaseDetailsBean
     */
    public TestCaseDetailsOutputBean getTestCaseDetailsBean() {
        return testCaseDetailsBean;
    }
    /**
     * @param testCaseDetailsBean the testCaseDetailsBean to set
     */
    public void setTestCaseDetailsBean(TestCaseDetailsOutputBean testCaseDetailsBean) {
        this.testCaseDetailsBean = testCaseDetailsBean;
    }

    /**
     * Clears the test case, cycle, tester name, status, description, estimate, type and details
     * for reuse of this bean. runId, tpId, testerId, executorId, testParamManager and
     * testRunIterationId are not touched. They carry over into the next use unless set again.
     */
    public void reinitialize(){
        testCaseId = null;
        testCaseSummary = null;
        testCycleId = null;
        testerUserName = null;
        runStatus = null;
        description = null;
        estimate = null;
        type = null;
        testCaseDetailsBean = null;
    }

	/**
	 * @return the runId
	 */
	public Integer getRunId() {
		return runId;
	}
	/**
	 * @param runId the runId to set
	 */
	public void setRunId(Integer runId) {
		this.runId = runId;
	}
	/**
	 * @return the tpId
	 */
	public Long getTpId() {
		return tpId;
	}
	/**
	 * @param tpId the tpId to set
	 */
	public void setTpId(Long tpId) {
		this.tpId = tpId;
	}
	/**
	 * @return the testerId
	 */
	public Long getTesterId() {
		return testerId;
	}
	/**
	 * @param testerId the testerId to set
	 */
	public void setTesterId(Long testerId) {
		this.testerId = testerId;
	}
	/**
	 * @return the executorId
	 */
	public Long getExecutorId() {
		return executorId;
	}
	/**
	 * @param executorId the executorId to set
	 */
	public void setExecutorId(Long executorId) {
		this.executorId = executorId;
	}
	/**
	 * @return the testParamManager
	 */
	public TestParamManager getTestParamManager() {
		return testParamManager;
	}
	/**
	 * @param testParamManager the testParamManager to set
	 */
	public void setTestParamManager(TestParamManager testParamManager) {
		this.testParamManager = testParamManager;
	}
	/**
	 * @return the testRunIterationId
	 */
	public Integer getTestRunIterationId() {
		return testRunIterationId;
	}
	/**
	 * @param testRunIterationId the testRunIterationId to set
	 */
	public void setTestRunIterationId(Integer testRunIterationId) {
		this.testRunIterationId = testRunIterationId;
	}
	
	
}
