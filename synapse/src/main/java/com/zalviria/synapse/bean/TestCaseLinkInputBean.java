/*
 * Carries a list of test case keys as a JAXB root element and prints it inside braces through
 * toString; the list is null until set or bound, and then prints as "null".
 */
package com.zalviria.synapse.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * TestCase to Requirement Link bean 
 *
 */
@XmlRootElement
public class TestCaseLinkInputBean {
	
	@XmlElement
	private List<String> testCaseKeys;
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("{testCaseKeys:").append(testCaseKeys).append("}");
		return buff.toString();
	}
	

	public List<String> getTestCaseKeys() {
		return testCaseKeys;
	}

	public void setTestCaseKeys(List<String> testCaseKeys) {
		this.testCaseKeys = testCaseKeys;
	}
	
}
