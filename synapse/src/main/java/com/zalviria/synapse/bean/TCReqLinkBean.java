/*
 * Binds a test case key and a single string of requirement keys as JAXB elements, and prints both
 * inside braces in toString.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * TestCase to Requirement Link bean 
 *
 */
@XmlRootElement
public class TCReqLinkBean {
	
	/**
	 * A single String rather than a list, unlike the list-based link beans; any splitting into
	 * separate keys is done by the code that reads it.
	 */
	@XmlElement
	private String requirementKeys;
	
	@XmlElement
	private String testcaseKey;
	
	
	

	public String getTestcaseKey() {
		return testcaseKey;
	}

	public void setTestcaseKey(String testcaseKey) {
		this.testcaseKey = testcaseKey;
	}

	public String getRequirementKeys() {
		return requirementKeys;
	}

	public void setRequirementKeys(String requirementKeys) {
		this.requirementKeys = requirementKeys;
	}

	@Override
	public String toString()
	{
		return new StringBuffer().append("{requirementKeys:").append(requirementKeys).append(",")
		         .append("testcaseKey:").append(testcaseKey)
				.append("}").toString();
	}
}
