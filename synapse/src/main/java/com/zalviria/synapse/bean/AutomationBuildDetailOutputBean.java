/*
 * Read-only view over an AutoBuildDetail record, and each getter reads the record when called.
 * getAutomationAppBean builds a fresh AutomationAppOutputBean on every call instead of caching
 * one.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.AutoBuildDetail;

public class AutomationBuildDetailOutputBean {

	private AutoBuildDetail automationBuildDetailAO;

	public AutomationBuildDetailOutputBean(AutoBuildDetail automationBuildDetail) {
		this.automationBuildDetailAO = automationBuildDetail;	
	}

	/**
	 * Returns the record's execution state as a raw Integer under the name executable state.
	 */
	public Integer getExecutableState() {
		return automationBuildDetailAO.getExecutionState();
	}

	public Integer getID() {
		return automationBuildDetailAO.getID();
	}


	public String getAutomationStatus() {
		return automationBuildDetailAO.getAutoStatus();
	}

	public AutomationAppOutputBean getAutomationAppBean() {
		return new AutomationAppOutputBean(automationBuildDetailAO.getAutomationApp());
	}
	
	public String getTriggerKey() {
		return automationBuildDetailAO.getTriggerKey();
	}
	public String getCallBackUrl() {
		return automationBuildDetailAO.getCallbackUrl();
	}
	
	public String getTestType() {
		return automationBuildDetailAO.getTestType();
	}
	
	public Long getExecutorId() {
		return automationBuildDetailAO.getExecutorId();
	}
	
	/**
	 * Follows the record's test cycle link, so if getTestCycle returns null this throws
	 * NullPointerException instead of returning null.
	 */
	public Integer getCycleId() {
		return automationBuildDetailAO.getTestCycle().getID();
	}
	
}
