/*
 * Mutable request holder with JAXB annotations on most of its fields and plain getters and setters
 * for all of them. appName, cycleId and testType have no @XmlElement annotation and are also left
 * out of toString.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AutomationInputBean {

	/**
	 * The field is named with uppercase ID, and setID assigns it directly from its parameter iD.
	 */
	@XmlElement
	private Integer ID;
	@XmlElement
	private Long tcId;
	@XmlElement
	private Integer appId;
	@XmlElement
	private String triggerKey;
	private String appName;
	@XmlElement
	private Integer stepId;
	private Integer cycleId;
	private String testType;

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

	public Integer getAppId() {
		return appId;
	}

	public void setAppId(Integer appId) {
		this.appId = appId;
	}

	public String getTriggerKey() {
		return triggerKey;
	}

	public void setTriggerKey(String triggerKey) {
		this.triggerKey = triggerKey;
	}

	public Integer getStepId() {
		return stepId;
	}

	public void setStepId(Integer stepId) {
		this.stepId = stepId;
	}

	/**
	 * Produces brace-delimited key:value text that is not valid JSON, because the values are
	 * unquoted. For example, ID 3 with no tcId prints as {ID:3,tcId:null,...}, since null fields
	 * appear as the text null.
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("{ID:").append(ID).append(",")
			.append("tcId:").append(tcId).append(",")
			.append("appId:").append(appId).append(",")
			.append("triggerKey:").append(triggerKey).append(",")
			.append("stepId:").append(stepId).append("}");
		return buff.toString();
	}

	public Integer getCycleId() {
		return cycleId;
	}

	public void setCycleId(Integer cycleId) {
		this.cycleId = cycleId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getTestType() {
		return testType;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}
	
	
}
