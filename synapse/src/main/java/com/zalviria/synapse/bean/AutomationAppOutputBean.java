/*
 * Wraps an AutomationApp record for XML and JSON output, and each getter reads the record when
 * called. The password getter returns the decrypted value through CryptUtil, and it is hidden from
 * JSON together with the two step-presence flags. toString prints the identifying fields and both
 * flags but omits the password.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.AutomationApp;
import com.zalviria.synapse.util.crypt.CryptUtil;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
public class AutomationAppOutputBean {

	private AutomationApp automationApp;

	public AutomationAppOutputBean(AutomationApp automationApp) {
		this.automationApp = automationApp;
	}

	@XmlElement
	public Integer getID() {
		return automationApp.getID();
	}

	@XmlElement
	public String getAppType() {
		return automationApp.getAppType();
	}

	@XmlElement
	public String getAppName() {
		return automationApp.getAppName();
	}

	@XmlElement
	public String getBaseUrl() {
		return automationApp.getBaseUrl();
	}

	@XmlElement
	public String getUserName() {
		return automationApp.getUserName();
	}

	@JsonIgnore
	public String getPassword() {
		return CryptUtil.decrypt(automationApp.getPassword());
	}

	/**
	 * True only when the step array is non-null and has at least one element. A null array and an
	 * empty array both give false.
	 */
	@JsonIgnore
	public boolean isHasAutomationSteps() {
		if (automationApp.getAutomationSteps() != null && automationApp.getAutomationSteps().length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same rule as isHasAutomationSteps, applied to the run-step array.
	 */
	@JsonIgnore
	public boolean isHasAutomationRunSteps() {
		if (automationApp.getAutomationRunSteps() != null && automationApp.getAutomationRunSteps().length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Calls both flag methods, so every toString reads the two step arrays from the record.
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("{ID:").append(automationApp.getID()).append(",").append("appType:")
				.append(automationApp.getAppType()).append(",").append("appName:").append(automationApp.getAppName())
				.append(",").append("baseUrl:").append(automationApp.getBaseUrl()).append(",").append("userName:")
				.append(automationApp.getUserName()).append(",").append("hasAutomationSteps:")
				.append(isHasAutomationSteps()).append(",").append("hasAutomationRunSteps:")
				.append(isHasAutomationRunSteps()).append("}");
		return buff.toString();
	}

}
