/*
 * Declares the test plan queries: plan Issues by project key, a plan's requirement Issues with
 * paged details and coverage, time tracking, and summary beans for a plan input bean. Most of them
 * take the plan's Long id and declare InvalidDataException.
 */
package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.RequirementCoverageDisplayBean;
import com.zalviria.synapse.bean.TestPlanInputBean;
import com.zalviria.synapse.bean.TestPlanRequirementsBean;
import com.zalviria.synapse.bean.TestPlanSummaryDisplayBean;
import com.zalviria.synapse.bean.TimeTrackBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.List;

public interface TestPlanService {

	/**
	 * Declares no checked exception, unlike the id-based lookups.
	 */
	public List<Issue> getTestPlans(String projectKey);

	public List<Issue> getRequirements(Long testPlanId) throws InvalidDataException;

	/**
	 * Paged by primitive ints; getRequirements returns the whole list.
	 */
	public TestPlanRequirementsBean getTestPlanRequirementDetails(Long testPlanId, int pageNumber, int recordsPerPage) throws InvalidDataException;

	/**
	 * Returns the same TimeTrackBean type as TestCycleService.getTimeTrackInfo, but takes a Long
	 * plan id instead of an Integer cycle id.
	 */
	public TimeTrackBean getTimeTrackInfo(Long testPlanId) throws InvalidDataException;

	public List<RequirementCoverageDisplayBean> getRequirementCoverage(Long testPlanId)
			throws InvalidDataException;

	/**
	 * Uses the same pageNumber and recordsPerPage paging as getTestPlanRequirementDetails.
	 */
	public TestPlanRequirementsBean getRequirementCoverageDetails(Long testPlanId, int pageNumber, int recordsPerPage)
			throws InvalidDataException;
	
	/**
	 * This getTestPlans overload returns summary beans, not Issues, and like the String overload
	 * it declares no checked exception.
	 */
	public List<TestPlanSummaryDisplayBean> getTestPlans(TestPlanInputBean testPlanBean);

}
