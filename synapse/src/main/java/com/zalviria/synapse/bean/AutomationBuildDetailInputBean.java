/*
 * Plain mutable holder for the fields of a build-detail request. It has no logic or validation, so
 * each field stays null until its setter runs.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.enums.AutomationRunStepEnum;

public class AutomationBuildDetailInputBean {

	private Integer id;
	private Integer applicationId;
	private String triggerKey;
	/**
	 * Typed as AutomationRunStepEnum here, while AutomationBuildDetailOutputBean exposes the
	 * stored execution state as a plain Integer.
	 */
	private AutomationRunStepEnum executionState;
	private String callBackUrl;
	private String autoStatus;
	private String testType;
	/**
	 * Boxed Long, so an executor id that was never set is null rather than zero.
	 */
	private Long executorId;

	public Integer getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(Integer applicationId) {
		this.applicationId = applicationId;
	}

	public String getTriggerKey() {
		return triggerKey;
	}

	public void setTriggerKey(String triggerKey) {
		this.triggerKey = triggerKey;
	}

	public AutomationRunStepEnum getExecutionState() {
		return executionState;
	}

	public void setExecutionState(AutomationRunStepEnum executionState) {
		this.executionState = executionState;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}

	public String getAutoStatus() {
		return autoStatus;
	}

	public void setAutoStatus(String autoStatus) {
		this.autoStatus = autoStatus;
	}

	public String getTestType() {
		return testType;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Long getExecutorId() {
		return executorId;
	}

	public void setExecutorId(Long executorId) {
		this.executorId = executorId;
	}

}
