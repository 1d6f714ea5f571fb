/*
 * Mutable holder of a step's id, test case id, trigger key and an already-built
 * AutomationAppOutputBean, with every field annotated for JAXB. It holds no record reference and
 * reads nothing lazily.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Step Bean
 * 
 *
 */
@XmlRootElement
public class AutomationStepBean {

	@XmlElement
	private Integer ID;
	@XmlElement
	private Long tcId;
	@XmlElement
	private AutomationAppOutputBean automationApp;
	@XmlElement
	private String triggerKey;

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		ID = iD;
	}

	public Long getTcId() {
		return tcId;
	}

	public void setTcId(Long tcId) {
		this.tcId = tcId;
	}

	public AutomationAppOutputBean getAutomationApp() {
		return automationApp;
	}

	public void setAutomationApp(AutomationAppOutputBean automationApp) {
		this.automationApp = automationApp;
	}

	public String getTriggerKey() {
		return triggerKey;
	}

	public void setTriggerKey(String triggerKey) {
		this.triggerKey = triggerKey;
	}

	/**
	 * Prints the nested app through AutomationAppOutputBean.toString, which leaves out the
	 * password. A null app prints as the text null, for example
	 * {ID:1,tcId:5,automationApp:null,triggerKey:k}.
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("{ID:").append(ID).append(",")
			.append("tcId:").append(tcId).append(",")
			.append("automationApp:").append(automationApp).append(",")
			.append("triggerKey:").append(triggerKey).append("}");
		return buff.toString();
	}
}
