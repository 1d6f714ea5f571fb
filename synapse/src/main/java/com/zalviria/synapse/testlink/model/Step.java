/*
 * Holds one test-case step as three strings: its number, the actions to perform and the expected
 * results. The number is kept as text and not parsed, and every field stays null until its setter
 * is called.
 */
package com.zalviria.synapse.testlink.model;

/**
 * A step of a TestLink test case.
 */
public class Step {

	private String number;
	private String actions;
	private String expectedResults;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getActions() {
		return actions;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	public String getExpectedResults() {
		return expectedResults;
	}

	public void setExpectedResults(String expectedResults) {
		this.expectedResults = expectedResults;
	}
}
