/*
 * Binds an optional estimate as a JAXB element; the estimate stays null when the input leaves it
 * out.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestCaseDetailsInputBean 
{
	@XmlElement
	private Long estimate;

	public Long getEstimate() {
		return estimate;
	}

	public void setEstimate(Long estimate) {
		this.estimate = estimate;
	}
	
}
