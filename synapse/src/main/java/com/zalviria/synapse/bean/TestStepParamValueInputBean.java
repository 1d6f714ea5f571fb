/*
 * Carries a pair of ids from a client, naming a test step parameter link and a test parameter
 * value, with no checks on either value.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestStepParamValueInputBean {
	@XmlElement
	private Integer testStepParamId;

	@XmlElement
	private Integer testParamValueId;

	public Integer getTestStepParamId() {
		return testStepParamId;
	}

	public void setTestStepParamId(Integer testStepParamId) {
		this.testStepParamId = testStepParamId;
	}

	public Integer getTestParamValueId() {
		return testParamValueId;
	}

	public void setTestParamValueId(Integer testParamValueId) {
		this.testParamValueId = testParamValueId;
	}
}
