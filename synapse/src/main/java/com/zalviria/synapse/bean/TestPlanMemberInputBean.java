/*
 * Request input for a plan member. It has no accessors, and JAXB binding writes the annotated
 * private fields directly.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestPlanMemberInputBean {

	@XmlElement
	private Integer ID;

	@XmlElement
	private Long tcId;

	@XmlElement
	private Long tpId;

	@XmlElement
	private String testerName;

	@XmlElement
	private String testCaseKey;

	@XmlElement
	private String testCaseSummary;
	
	@XmlElement
	private String testPlanKey;
}
