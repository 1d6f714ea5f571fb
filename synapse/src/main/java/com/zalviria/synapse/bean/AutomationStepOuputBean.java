/*
 * Read-only view of an AutomationStep record. getAutomationApp builds a new wrapper on every call,
 * and getTcId follows the step's test case details link, so it throws if that link is null.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.AutomationStep;

public class AutomationStepOuputBean {

	private AutomationStep automationStepAO;

	public AutomationStepOuputBean(AutomationStep automationStep) {
		this.automationStepAO = automationStep;
	}

	public Integer getID() {
		return automationStepAO.getID();
	}

	public String getTriggerKey() {
		return automationStepAO.getTriggerKey();
	}

	public AutomationAppOutputBean getAutomationApp() {
		return new AutomationAppOutputBean(automationStepAO.getAutomationApp());
	}
	
	public Long getTcId() {
		return automationStepAO.getTestCaseDetails().getTcId();
	}
}
