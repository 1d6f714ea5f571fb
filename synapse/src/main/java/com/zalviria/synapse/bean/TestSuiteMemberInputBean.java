/*
 * Carries one test case id and the ids of the test suites to add it to, bound by JAXB. The setter
 * keeps the given list reference and the getter returns it unchanged, so it may be null or hold
 * duplicates.
 */
package com.zalviria.synapse.bean;

import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A test case and the suites to (re)add it to.
 */
@XmlRootElement
public class TestSuiteMemberInputBean {

	@XmlElement
	private Long testCaseId;
	@XmlElement
	private List<Integer> testSuiteIds;

	public Long getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(Long testCaseId) {
		this.testCaseId = testCaseId;
	}

	public List<Integer> getTestSuiteIds() {
		return testSuiteIds;
	}

	public void setTestSuiteIds(List<Integer> testSuiteIds) {
		this.testSuiteIds = testSuiteIds;
	}
}
