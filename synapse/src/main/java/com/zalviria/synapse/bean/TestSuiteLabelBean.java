/*
 * Pairs a test suite label's Integer ID with its text for JAXB binding; both stay null until set.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A label of a test suite.
 */
@XmlRootElement
public class TestSuiteLabelBean {

	@XmlElement
	private Integer ID;
	@XmlElement
	private String label;

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		this.ID = iD;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
