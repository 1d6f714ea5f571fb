package com.zalviria.synapse.handler;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestPlanManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Copies the Synapse data of an issue onto its clone, by the original's issue type: a test case's
 * steps (manual or automation), a test plan's members. Other issue types carry nothing to copy.
 */
public class IssueCloneHandler {

	private static final Logger log = Logger.getLogger(IssueCloneHandler.class);

	private final SynapseConfig synapseConfig;
	private final TestCaseManager testCaseManager;
	private final TestPlanManager testPlanManager;

	public IssueCloneHandler(SynapseConfig synapseConfig, TestCaseManager testCaseManager, TestPlanManager testPlanManager) {
		this.synapseConfig = synapseConfig;
		this.testCaseManager = testCaseManager;
		this.testPlanManager = testPlanManager;
	}

	public void handle(Issue originalIssue, Issue clonedIssue) {
		if (originalIssue == null || clonedIssue == null || originalIssue.getIssueType() == null) {
			log.debug("Nothing to clone from " + originalIssue + " to " + clonedIssue);
			return;
		}
		String issueTypeId = originalIssue.getIssueType().getId();
		if (isOfType(issueTypeId, SynapseIssueType.TEST_CASE)) {
			log.debug("Cloning test steps from " + originalIssue.getKey() + " to " + clonedIssue.getKey());
			testCaseManager.cloneSteps(originalIssue, clonedIssue);
		} else if (isOfType(issueTypeId, SynapseIssueType.TEST_PLAN)) {
			log.debug("Cloning test plan members from " + originalIssue.getKey() + " to " + clonedIssue.getKey());
			List<TestPlanMemberOutputBean> members = testPlanManager.getTestPlanMembers(originalIssue);
			if (members != null && members.size() > 0) {
				List<Issue> testCases = new ArrayList<Issue>();
				for (TestPlanMemberOutputBean member : members) {
					if (member.getTestCase() != null) {
						testCases.add(member.getTestCase());
					}
				}
				// Same call as the clone service: the new plan first, then the test cases it gets.
				testPlanManager.cloneTestPlanMembers(clonedIssue, testCases);
			}
		}
	}

	private boolean isOfType(String issueTypeId, SynapseIssueType type) {
		List<String> ids = synapseConfig.getIssueTypeIds(type.getName());
		return ids != null && ids.contains(issueTypeId);
	}
}
