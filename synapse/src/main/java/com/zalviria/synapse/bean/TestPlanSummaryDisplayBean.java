/*
 * Groups a plan issue with its cycle, run and defect statistics beans and a list of plan defect
 * strings for display.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public class TestPlanSummaryDisplayBean {
	private Issue issue;
	private CycleStatBean cycleStat;
	private RunStatBean runStat;
	private DefectStatBean defectStat;
	/**
	 * Stored as given and null until setPlanDefects is called.
	 */
	private List<String> planDefects;

	public Issue getIssue() {
		return issue;
	}
	public void setIssue(Issue issue) {
		this.issue = issue;
	}
	
	
	public RunStatBean getRunStat() {
		return runStat;
	}
	public void setRunStat(RunStatBean runStat) {
		this.runStat = runStat;
	}
	
	public DefectStatBean getDefectStat() {
		return defectStat;
	}
	public void setDefectStat(DefectStatBean defectStat) {
		this.defectStat = defectStat;
	}
	
	
	public CycleStatBean getCycleStat() {
		return cycleStat;
	}
	public void setCycleStat(CycleStatBean cycleStat) {
		this.cycleStat = cycleStat;
	}
	/**
	 * Prints the issue and the three stat beans through their own toString, and any null field as
	 * "null". planDefects is left out.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("{").append("issue:").append(issue).append(",");
		buff.append("cycleStat:").append(cycleStat).append(",");
		buff.append("runStat:").append(runStat).append(",");
		buff.append("defectStat:").append(defectStat).append("}");
		return buff.toString();
	}
	public List<String> getPlanDefects() {
		return planDefects;
	}
	public void setPlanDefects(List<String> planDefects) {
		this.planDefects = planDefects;
	}
	
}
