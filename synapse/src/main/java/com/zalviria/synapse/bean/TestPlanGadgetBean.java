/*
 * Carries a plan's key and summary, with JAXB annotations on the fields themselves and plain
 * accessors for the same values.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestPlanGadgetBean {
	
	@XmlElement
	private String planKey;
	
	@XmlElement
	private String planSummary;

	public String getPlanKey() {
		return planKey;
	}

	public void setPlanKey(String planKey) {
		this.planKey = planKey;
	}

	public String getPlanSummary() {
		return planSummary;
	}

	public void setPlanSummary(String planSummary) {
		this.planSummary = planSummary;
	}
	
	
}
