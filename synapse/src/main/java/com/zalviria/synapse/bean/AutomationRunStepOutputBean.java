/*
 * Read-only view of an AutomationRunStep record for XML output that adds status presentation to
 * the raw fields. The status text is matched against StatusLozenge to get a lozenge string and
 * against TestRunStatusEnum to get a message key, and each has a fallback when nothing matches.
 * The app wrapper is built lazily and cached in a field, which also decides what toString prints
 * for it.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.AutomationRunStep;
import com.zalviria.synapse.enums.TestRunStatusEnum;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * automation output bean
 *
 */
@XmlRootElement
public class AutomationRunStepOutputBean {

	private AutomationRunStep automationRunStep;
	/**
	 * Cached wrapper for the step's app. It stays null until getAutomationAppBean first runs.
	 */
	@XmlElement
	private AutomationAppOutputBean automationAppBean;

	public AutomationRunStepOutputBean(AutomationRunStep automationRunStep) {
		this.automationRunStep = automationRunStep;
	}

	@XmlElement
	public String getLozenge() {
		// Returns an empty string when the status matches no StatusLozenge entry, so XML output
		// never carries a null lozenge from this getter.
		StatusLozenge lozenge;
		if ((lozenge = StatusLozenge.getStatusLozenge(automationRunStep.getStatus())) != null) {
			return lozenge.getLozenge();
		} else {
			return "";
		}
	}

	public TestRunStatusEnum getStatusEnum() {
		return TestRunStatusEnum.getEnum(automationRunStep.getStatus());
	}

	/**
	 * Uses the enum's key when the status is known. Otherwise it builds a key from the raw status,
	 * so an unmatched status Blocked gives synapse.status.testrun.blocked. If the status is null
	 * and getEnum also returns null, toLowerCase throws NullPointerException.
	 */
	public String getStatusKey() {
		TestRunStatusEnum status = TestRunStatusEnum.getEnum(getStatus());
		if (status != null) {
			return status.getKey();
		} else {
			return "synapse.status.testrun." + automationRunStep.getStatus().toLowerCase();
		}
	}

	@XmlElement
	public Integer getID() {
		return automationRunStep.getID();
	}

	/**
	 * Creates the wrapper on the first call and returns that same instance afterwards, so if the
	 * record later points to another app, the cached wrapper still holds the first one.
	 */
	public AutomationAppOutputBean getAutomationAppBean() {
		if (automationAppBean == null) {
			automationAppBean = new AutomationAppOutputBean(automationRunStep.getAutomationApp());
		}
		return automationAppBean;
	}

	@XmlElement
	public String getTriggerKey() {
		return automationRunStep.getTriggerKey();
	}

	@XmlElement
	public String getCallbackUrl() {
		return automationRunStep.getCallbackUrl();
	}

	@XmlElement
	public Integer getExecutionState() {
		return automationRunStep.getExecutionState();
	}

	@XmlElement
	public String getStatus() {
		return automationRunStep.getStatus();
	}

	@XmlElement
	public String getLastExecutedBy() {
		return automationRunStep.getLastExecutedBy();
	}

	public Long getLastExecutorId() {
		return automationRunStep.getLastExecutorId();
	}

	/**
	 * Appends the cached field, not getAutomationAppBean(), so the app shows as null until that
	 * getter has been called at least once.
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("{ID:").append(automationRunStep.getID()).append(",").append("automationAppBean:")
				.append(automationAppBean).append(",").append("callbackUrl:")
				.append(automationRunStep.getCallbackUrl()).append(",").append("executionState:")
				.append(automationRunStep.getExecutionState()).append(",").append("triggerKey:")
				.append(automationRunStep.getTriggerKey()).append(",").append("status:")
				.append(automationRunStep.getStatus()).append(",").append("lastExecutedBy:")
				.append(automationRunStep.getLastExecutedBy()).append("}");
		return buff.toString();
	}
}
