/*
 * Loads the members of one test plan issue for display. testPlanId arrives through setTestPlanId,
 * doShow resolves it to an issue and fills members through TestPlanMemberViewHelper for the
 * logged-in user, and the view reads the result back through getMembers.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.web.panel.TestPlanMemberViewHelper;

import java.util.List;

import org.apache.log4j.Logger;

public class TestPlanMemberAction
		extends
			JiraWebActionSupport {
	private static final long serialVersionUID = 1L;

	private final static Logger log = Logger
			.getLogger(TestPlanMemberAction.class);

	private final IssueManager issueManager;
	private final TestPlanMemberService testPlanMemberService;

	List<TestPlanMemberOutputBean> members;
	private String testPlanId;

	public TestPlanMemberAction(IssueManager issueManager,
			TestPlanMemberService testPlanMemberService) {
		this.issueManager = issueManager;
		this.testPlanMemberService = testPlanMemberService;
	}

	public String doShow() {
		log.debug("doShowTestPlanMembers started");
		// testPlanId must hold a decimal number, because Long.valueOf throws NumberFormatException
		// for null or other text. When no issue has that id, members keeps its current value,
		// which is null for a fresh action, and success is still returned.
		Issue issue = issueManager.getIssueObject(Long.valueOf(testPlanId));
		if (issue != null) {
			members = TestPlanMemberViewHelper.getTestPlanMembersComplete(
					issue, testPlanMemberService, issueManager,
					getLoggedInUser());
		}
		return "success";
	}

	public String getTestPlanId() {
		return testPlanId;
	}

	public void setTestPlanId(String testPlanId) {
		this.testPlanId = testPlanId;
	}

	public List<TestPlanMemberOutputBean> getMembers() {
		return members;
	}

}
