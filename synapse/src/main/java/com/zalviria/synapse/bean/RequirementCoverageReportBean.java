/*
 * Aggregates a coverage report: per-requirement strategy results, the test plan and test cycle
 * used, chart inputs, and a string of requirement names. Every field is set and read through plain
 * accessors.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public class RequirementCoverageReportBean {
	
	private List<RequirementCompletionStrategyResult> coverageResults;
	
	/**
	 * Raw List with no declared element type, so readers must cast its items, and no type is
	 * enforced on what is added.
	 */
	private List chartData;
	private Issue testPlan;
	private TestCycleOutputBean testCycleBean;
	/**
	 * Expected to hold JSON array text, but nothing here builds or checks that format.
	 */
	private String reqNameJsonArray;

	/**
	 * Typed chart rows kept separately from chartData; the two lists are not kept in step by this
	 * class.
	 */
	private List<ChartJSRowItem> allData;


	public List<RequirementCompletionStrategyResult> getCoverageResults() {
		return coverageResults;
	}
	public void setCoverageResults(
			List<RequirementCompletionStrategyResult> coverageResults) {
		this.coverageResults = coverageResults;
	}
	public List getChartData() {
		return chartData;
	}
	public void setChartData(List chartData) {
		this.chartData = chartData;
	}
	public Issue getTestPlan() {
		return testPlan;
	}
	public void setTestPlan(Issue testPlan) {
		this.testPlan = testPlan;
	}
	public TestCycleOutputBean getTestCycleBean() {
		return testCycleBean;
	}
	public void setTestCycleBean(TestCycleOutputBean testCycleBean) {
		this.testCycleBean = testCycleBean;
	}

	public String getReqNameJsonArray() {
		return reqNameJsonArray;
	}

	public void setReqNameJsonArray(String reqNameJsonArray) {
		this.reqNameJsonArray = reqNameJsonArray;
	}

	public List<ChartJSRowItem> getAllData() {
		return allData;
	}

	public void setAllData(List<ChartJSRowItem> allData) {
		this.allData = allData;
	}
}
