/*
 * Wraps a TestParamValue for output, exposing its id and value and, on demand, its parent param as
 * a cached TestParamOutputBean.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestParamValue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
public class TestParamValueOutputBean {
	private TestParamValue testParamValue;
	private TestParamOutputBean testParamOutputBean;

	public TestParamValueOutputBean(TestParamValue testParamValue) {
		this.testParamValue = testParamValue;
	}

	@XmlElement
	public Integer getId() {
		return testParamValue.getID();
	}

	/**
	 * Jackson leaves this out of JSON. If it were included, the param bean's values would each
	 * wrap this param again, and the recursion would never end.
	 */
	@JsonIgnore
	public TestParamOutputBean getTestParam() {
		if (testParamOutputBean == null) {
			testParamOutputBean = new TestParamOutputBean(
					testParamValue.getTestParam());
		}
		return testParamOutputBean;
	}

	@XmlElement
	public String getValue() {
		return testParamValue.getValue();
	}

}
