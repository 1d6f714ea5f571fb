/*
 * Declares the links between test case issues and requirement issues, and extends
 * IssuePickerService. Lookups return either Issue objects or Long ids, while link and delink calls
 * take issue keys as Strings.
 */
package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.issue.picker.IssuePickerService;

import java.util.List;

public interface TestCaseToRequirementLinkService extends IssuePickerService {

	public List<Long> getRequirementIds(Issue testCase);

	public List<Issue> getRequirements(Issue testCase) throws InvalidDataException;

	public List<Issue> linkRequirement(String testCaseKey, List<String> requirementKeys) throws InvalidDataException;
	
	/**
	 * Takes the same keys as the overload above plus an explicit ApplicationUser, and also returns
	 * a List of Issue.
	 */
	public List<Issue> linkRequirement(String testCaseKey, List<String> requirementKeys, ApplicationUser user) throws InvalidDataException;

	public void delinkRequirement(String testCaseKey, String requirementKey) throws InvalidDataException;

	public List<Long> getAllRequirements();

	public List<Long> getAllTestCases();

	public List<Long> getTestCasesInRequirement(List<String> requirementKeys);

	public List<Long> getRequirementsInTestCase(List<String> testCaseKeys);

}
