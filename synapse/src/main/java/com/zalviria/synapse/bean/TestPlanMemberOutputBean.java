/*
 * Turns a TestPlanMember into an XML/JSON view and adds data looked up in Jira. The tester user is
 * resolved in the constructor and cached, and the test case issue is fetched on first use and
 * cached. Name getters prefer the resolved user and fall back to the member's stored tester name,
 * while the plan key is looked up anew on each call.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.ao.TestPlanMember;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestPlanMemberOutputBean {
	private static IssueManager issueManager = ComponentAccessor
			.getIssueManager();
	private Issue testCase;

	protected TestPlanMember testPlanMember;

	private ApplicationUser contextUser, tester;

	public TestPlanMemberOutputBean(TestPlanMember testPlanMember) {
		this.testPlanMember = testPlanMember;
		// Resolve the tester up front so name lookups can use it
		this.getTester();
	}

	@XmlElement
	public Integer getID() {
		return testPlanMember.getID();
	}

	@XmlElement
	public Long getTcId() {
		return testPlanMember.getTcId();
	}

	@XmlElement
	public Long getTpId() {
		return testPlanMember.getTpId();
	}

	@XmlElement
	public String getTesterName() {
		// A tester found by id takes precedence over the name stored on the member.
		if (tester != null) {
			return tester.getUsername();
		}
		return testPlanMember.getTesterName();
	}

	@XmlElement
	public Long getTesterId() {
		return testPlanMember.getTesterId();
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("{ID:").append(testPlanMember.getID()).append(",");
		buff.append("tcId:").append(testPlanMember.getTcId()).append(",");
		buff.append("tpId:").append(testPlanMember.getTpId()).append(",");
		buff.append("testerName:").append(getTesterName()).append(",");
		buff.append("}");
		return buff.toString();
	}

	@XmlElement
	public String getTestCaseKey() {
		return getTestCase() != null ? getTestCase().getKey() : null;
	}

	@XmlElement
	public String getTestCaseSummary() {
		return getTestCase() != null ? getTestCase().getSummary() : null;
	}

	public String getTestCaseStatus() {
		return getTestCase() != null ? getTestCase().getStatus().getId() : null;
	}

	/**
	 * Only a non-null issue is cached, so a missing test case is queried again on every call.
	 */
	public Issue getTestCase() {
		if (testCase == null) {
			testCase = issueManager.getIssueObject(testPlanMember.getTcId());
		}
		return testCase;
	}

	/**
	 * Looks up a lozenge by the status id. If nothing matches, a status value equal to "to do" in
	 * any case maps to the not-tested lozenge, and anything else gives an empty string.
	 */
	public String getLozenge() {
		StatusLozenge lozenge = StatusLozenge
				.getStatusLozenge(getTestCaseStatus());
		if (lozenge != null) {
			return lozenge.getLozenge();
		}else{
			if ("to do".equalsIgnoreCase(getTestCaseStatus())) {
				return StatusLozenge.RUN_STATUS_NOTTESTED.getLozenge();
			}
		}
		return "";
	}

	public String getTesterDisplayName() {
		if (tester != null) {
			return tester.getDisplayName();
		}
		return getTesterName();
	}

	@XmlElement
	public String getTestPlanKey() {
		Issue testPlan = issueManager.getIssueObject(getTpId());
		if (testPlan != null) {
			return testPlan.getKey();
		}
		return null;
	}

	public ApplicationUser getContextUser() {
		return contextUser;
	}

	public void setContextUser(ApplicationUser contextUser) {
		this.contextUser = contextUser;
	}

	/**
	 * The user is cached only when the lookup finds one, so a tester id with no user is looked up
	 * again on each call.
	 */
	public ApplicationUser getTester() {
		if (tester == null) {
			Optional<ApplicationUser> optTester = ComponentAccessor.getUserManager().getUserById(getTesterId());
			if(optTester.isPresent()){
				tester = optTester.get();
			}
		}
		return tester;
	}

}
