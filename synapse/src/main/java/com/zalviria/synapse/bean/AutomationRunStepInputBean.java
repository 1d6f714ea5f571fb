/*
 * Mutable request holder for one automation run step, read and written only through its getters
 * and setters. Every field except lastExecutorId carries @XmlElement, and the app details come in
 * as a nested input bean.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.enums.AutomationRunStepEnum;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * automation Input Bean
 * 
 *
 */
@XmlRootElement
public class AutomationRunStepInputBean {

	@XmlElement
	private Integer ID;
	@XmlElement
	private String triggerKey;
	@XmlElement
	private String callbackUrl;
	/**
	 * Typed as AutomationRunStepEnum, whereas AutomationRunStepOutputBean reports the same state
	 * as an Integer read from the stored record.
	 */
	@XmlElement
	private AutomationRunStepEnum executionState;
	@XmlElement
	private String status;
	@XmlElement
	private String lastExecutedBy;
	private Long lastExecutorId;
	/**
	 * Nested AutomationAppInputBean, a different type from the AutomationAppOutputBean that the
	 * output beans return.
	 */
	@XmlElement
	private AutomationAppInputBean automationAppBean;

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		ID = iD;
	}

	public String getTriggerKey() {
		return triggerKey;
	}

	public void setTriggerKey(String triggerKey) {
		this.triggerKey = triggerKey;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public AutomationRunStepEnum getExecutionState() {
		return executionState;
	}

	public void setExecutionState(AutomationRunStepEnum executionState) {
		this.executionState = executionState;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLastExecutedBy() {
		return lastExecutedBy;
	}

	public void setLastExecutedBy(String lastExecutedBy) {
		this.lastExecutedBy = lastExecutedBy;
	}

	public AutomationAppInputBean getAutomationAppBean() {
		return automationAppBean;
	}

	public void setAutomationAppBean(AutomationAppInputBean automationAppBean) {
		this.automationAppBean = automationAppBean;
	}
	
	public Long getLastExecutorId() {
		return lastExecutorId;
	}

	public void setLastExecutorId(Long lastExecutorId) {
		this.lastExecutorId = lastExecutorId;
	}
	
}
