/*
 * Holds a test plan issue with counts of covered and total test cases, and turns the counts into a
 * whole-number percentage string.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;

public class RequirementTestPlanStatBean
{
	private Issue testPlan;
	
	private int coveredTestCaseCount = 0;
	
	private int totalTestCaseCount = 0;
	
	public Issue getTestPlan()
	{
		return testPlan;
	}

	public void setTestPlan(Issue testPlan)
	{
		this.testPlan = testPlan;
	}

	public int getCoveredTestCaseCount()
	{
		return coveredTestCaseCount;
	}

	public void setCoveredTestCaseCount(int coveredTestCaseCount)
	{
		this.coveredTestCaseCount = coveredTestCaseCount;
	}

	public int getTotalTestCaseCount()
	{
		return totalTestCaseCount;
	}

	public void setTotalTestCaseCount(int totalTestCaseCount)
	{
		this.totalTestCaseCount = totalTestCaseCount;
	}

	public String getPercentage()
	{
		// Float division, so 3 covered of 7 total gives 42.857143; a zero total gives NaN or
		// Infinity instead of an exception.
		float value = (coveredTestCaseCount * 1.0f / totalTestCaseCount * 1.0f) * 100f;
		String percentage = String.valueOf(value);
		
		// keep only the integer part
		int index = percentage.indexOf(".");
		
		// Truncates rather than rounds, so 42.857143 becomes "42%"; a string with no dot, such as
		// "NaN", is returned as is, without a percent sign.
		if(index > 0)
			percentage = percentage.substring(0, index) +"%";
		
		return percentage;
	}
}
