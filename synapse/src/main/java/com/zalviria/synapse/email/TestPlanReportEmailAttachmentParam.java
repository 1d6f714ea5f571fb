/*
 * Holds the inputs for the test plan report attachment: the project and plan keys, a
 * comma-separated list of run statuses in which "All" selects every status, an optional tester
 * name, the flag that adds cases whose runs have no tester, and a source value passed unchanged to
 * the template.
 */
package com.zalviria.synapse.email;

public class TestPlanReportEmailAttachmentParam extends EmailAttachmentParam {

	private String projectKey;
	private String testPlanKey;
	private String testRunStatuses;
	private String tester;
	private boolean includeUnassigned;
	private String source;

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getTestPlanKey() {
		return testPlanKey;
	}

	public void setTestPlanKey(String testPlanKey) {
		this.testPlanKey = testPlanKey;
	}

	public String getTestRunStatuses() {
		return testRunStatuses;
	}

	public void setTestRunStatuses(String testRunStatuses) {
		this.testRunStatuses = testRunStatuses;
	}

	public String getTester() {
		return tester;
	}

	public void setTester(String tester) {
		this.tester = tester;
	}

	public boolean isIncludeUnassigned() {
		return includeUnassigned;
	}

	public void setIncludeUnassigned(boolean includeUnassigned) {
		this.includeUnassigned = includeUnassigned;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
