/*
 * Carries a cycle's id and name. Both fields are marked for JAXB binding, and the getters and
 * setters serve Java callers.
 */
package com.zalviria.synapse.rest.pub;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Id and name of a test cycle.
 */
@XmlRootElement
public class TestCycleRestBean {

	@XmlElement
	private Integer testCycleId;
	@XmlElement
	private String testCycleName;

	public Integer getTestCycleId() {
		return testCycleId;
	}

	public void setTestCycleId(Integer testCycleId) {
		this.testCycleId = testCycleId;
	}

	public String getTestCycleName() {
		return testCycleName;
	}

	public void setTestCycleName(String testCycleName) {
		this.testCycleName = testCycleName;
	}
}
