/*
 * View model for one requirement row in a coverage display: the requirement issue, its percent
 * coverage, a RunStatBean, and four status colors. It also derives a color from the requirement's
 * current workflow status.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.enums.TestRunStatusEnum;

public class RequirementCoverageDisplayBean {

	private Issue requirement;
	private double percentCoverage;
	private RunStatBean runStat;
	private String passedColor;
	private String failedColor;
	private String notTestedColor;
	private String blockedColor;
	
	/**
	 * The four colors are copied from the TestRunStatusEnum lozenges once, when the object is
	 * built, and have no setters afterward.
	 */
	public RequirementCoverageDisplayBean(){
		
		passedColor = TestRunStatusEnum.PASSED.getLozenge().getColor();
		failedColor = TestRunStatusEnum.FAILED.getLozenge().getColor();
		notTestedColor = TestRunStatusEnum.NOT_TESTED.getLozenge().getColor();
		blockedColor = TestRunStatusEnum.BLOCKED.getLozenge().getColor();
	}
	
	public Issue getRequirement() {
		return requirement;
	}
	public void setRequirement(Issue requirement) {
		this.requirement = requirement;
	}
	public double getPercentCoverage() {
		return percentCoverage;
	}
	public void setPercentCoverage(double percentCoverage) {
		this.percentCoverage = percentCoverage;
	}
	/**
	 * Looked up through the issue's status category on every call, so it reflects the status at
	 * that moment; it throws NullPointerException if no requirement has been set.
	 */
	public String getRequirementStatusColor(){
		return requirement.getStatus().getStatusCategory().getColorName();
	}

	public RunStatBean getRunStat() {
		return runStat;
	}

	public void setRunStat(RunStatBean runStat) {
		this.runStat = runStat;
	}
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		// The requirement and runStat are appended through their own toString, and a null value
		// appears as the text "null".
		buff.append("{").append("requirement:").append(requirement).append(",").append("percentCoverage:")
			.append(percentCoverage).append(",").append("runStat:").append(runStat).append("}");
		return buff.toString();
	}
	public String getPassedColor() {
		return passedColor;
	}

	public String getFailedColor() {
		return failedColor;
	}

	public String getNotTestedColor() {
		return notTestedColor;
	}

	public String getBlockedColor() {
		return blockedColor;
	}
}
