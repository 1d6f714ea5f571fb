/*
 * Builds the HTML notification email sent when one or more test runs are assigned to a tester. The
 * recipient, cycle, and test plan all come from the first bean in the list, and the plan is
 * fetched by the cycle's plan id. The list size picks between the single-run subject and template
 * and the bulk ones. Text is localized for the currently logged-in user rather than for the
 * recipient. The constructor only looks up managers; getEmail does all the work.
 */
package com.zalviria.synapse.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.TestRunOutputBean;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestRunAssignNotifyHelper {
	private static final Logger log = Logger.getLogger(TestRunAssignNotifyHelper.class);
	/**
	 * The list must be non-empty, because every method reads get(0). The bulk path takes tester
	 * and cycle from the first element only.
	 */
	private final List<TestRunOutputBean> tRunBeans;
	private final UserManager userManager;
	private final VelocityManager velocityManager;
	private final IssueManager issueManager;

	private static final String TESTRUN_ASSIGN_BODY = "/templates/mail/testrun/runassigned-body.vm";
	private static final String TESTRUN_BULK_ASSIGN_BODY = "/templates/mail/testrun/bulkrunassigned-body.vm";

	public TestRunAssignNotifyHelper(List<TestRunOutputBean> tRunBeans) {
		this.tRunBeans = tRunBeans;
		this.userManager = ComponentAccessor.getUserManager();
		this.velocityManager = ComponentAccessor.getVelocityManager();
		this.issueManager = ComponentAccessor.getIssueManager();
	}

	/**
	 * Returns null when the first run has no tester name or no user matches it. An empty list
	 * throws IndexOutOfBoundsException at getTester.
	 */
	public Email getEmail() {
		log.debug("Constructing Email Item");
		ApplicationUser tester = getTester();
		if (tester != null) {
			Email mailItem = new Email(tester.getEmailAddress());

			mailItem.setSubject(getSubject());
			mailItem.setBody(getBody());
			mailItem.setMimeType("text/html");
			return mailItem;
		} else {
			log.debug("No valid user object found for tester:"
					+ tRunBeans.get(0).getTesterName());
			return null;
		}
	}

	private String getSubject() {
		log.debug("Constructing Subject of email");
		// Example: one bean gives a subject built from that run's summary; two or more beans give
		// a subject built from the first run's cycle name.
		if (tRunBeans.size() == 1) {
			return getI18n().getText(
					"synapse.notification.testrun.assign.subject",
					tRunBeans.get(0).getSummary());
		} else {
		   log.debug("tRunBeans.get(0) : "+tRunBeans.get(0));
			return getI18n().getText(
					"synapse.notification.testrun.assign.subject2",
					tRunBeans.get(0).getCycle().getName());
		}

	}

	private String getBody() {
		log.debug("Constructing Body of email");
		if (tRunBeans.size() == 1) {
			// A null encoding is passed, leaving the choice to the velocity manager.
			return velocityManager.getEncodedBody("", TESTRUN_ASSIGN_BODY,
					null, getVelocityParams());
		} else {
			return velocityManager.getEncodedBody("",
					TESTRUN_BULK_ASSIGN_BODY, null, getBulkVelocityParams());
		}

	}

	private Map<String, Object> getVelocityParams() {
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory()
				.getDefaultVelocityParams();

		velocityParams.put("i18n", getI18n());
		// Resolved fresh on each call from the first run's cycle plan id; it may be null if the
		// issue no longer exists.
		velocityParams.put("testPlan", getTestPlan());
		velocityParams.put("jirabaseurl",ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
		velocityParams.put("tRun", tRunBeans.get(0));
		return velocityParams;
	}

	private Map<String, Object> getBulkVelocityParams() {
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory()
				.getDefaultVelocityParams();

		velocityParams.put("i18n", getI18n());
		velocityParams.put("testPlan", getTestPlan());
		// A blank display name is normalized to an empty string, so the template always receives a
		// non-null value.
		String displayName = StringUtils.isNotBlank(tRunBeans.get(0).getTesterDisplayName())? tRunBeans.get(0).getTesterDisplayName() : "";
		velocityParams.put("displayTester",displayName);
		velocityParams.put("tester", tRunBeans.get(0).getTesterName());
		velocityParams.put("cycle", tRunBeans.get(0).getCycle());
		velocityParams.put("jirabaseurl",ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
		velocityParams.put("tRunBeans", tRunBeans);
		return velocityParams;
	}

	private Issue getTestPlan() {
	    return issueManager
				.getIssueObject(tRunBeans.get(0).getCycle().getTpId());
	}

	private I18nHelper getI18n() {
		return ComponentAccessor.getI18nHelperFactory().getInstance(
				ComponentAccessor.getJiraAuthenticationContext()
						.getLoggedInUser());
	}

	private ApplicationUser getTester() {
		// getUserByName can still return null for a name with no matching user; getEmail handles
		// that case.
		if (tRunBeans.get(0).getTesterName() != null) {
			return userManager.getUserByName(tRunBeans.get(0)
					.getTesterName());
		} else {
			return null;
		}
	}

}
