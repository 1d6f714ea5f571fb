/*
 * Renders the versions tab for one issue. getHtml loads the issue's versions from VersionService
 * and derives the current version date and a note from the first entry. It takes the current
 * author from the last change-history entry, falling back to the reporter, and adds the logged-in
 * user's name. All of these go to the version panel template. If the service throws
 * InvalidDataException, the error is logged at debug level and the template is still rendered with
 * whatever parameters were set before it.
 */
package com.zalviria.synapserm.issuetabpanels;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.VersionBean;
import com.zalviria.synapserm.service.VersionService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class VersionIssueAction implements IssueAction {
	private static final String VERSION_PANEL_TEMPLATE = "templates/issuetabpanels/version-tab-panel.vm";

	private static final Logger log = Logger.getLogger(VersionIssueAction.class);

	private VersionService versionService;

	private Issue issue;

	private DateTimeFormatter dateTimeFormatter;

	private I18nHelper helper;

	public VersionIssueAction(VersionService versionService, Issue issue, DateTimeFormatterFactory dateTimeFormatterFactory, DateTimeFormatter dateTimeFormatter, I18nHelper helper) {
		this.versionService = versionService;

		this.issue = issue;

		this.helper = helper;

		// The stored formatter is always derived from the factory and scoped to the logged-in
		// user; the formatter argument is not kept.
		this.dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser();
	}

	public String getHtml() {
		log.debug("Get Version Html - issue id : " + issue);

		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		VelocityManager vm = ComponentAccessor.getVelocityManager();

		try {
			// The first list entry is used below as the reference version for the date and the
			// note.
			List<VersionBean> versions = versionService.getVersions(issue.getId());

			log.debug("Get Version Html - versions : " + versions);

			velocityParams.put("versions", versions);

			velocityParams.put("issue", issue);

			velocityParams.put("i18n", helper);

			// currentNotes and currentVersionDate are only put into the parameters when at least
			// one version exists; with none, the template gets neither.
			if (versions != null && versions.size() > 0) {
				// Picks the later of the issue's last update and the first version's creation
				// time. For example, updated at 10:05 with the version created at 10:00 gives
				// 10:05. Because after is strict, equal times give the version's date.
				Timestamp currentVersionDate = issue.getUpdated().after(versions.get(0).getCreatedDate()) ? issue.getUpdated() : versions.get(0).getCreatedDate();

				long milliseconds = currentVersionDate.getTime();

				// Rebuilds the timestamp as a plain Date from its millisecond value before
				// formatting.
				Date date = new Date(milliseconds);

				// The note is filled only when the issue changed after the first version was
				// created, with that version's number substituted into the message. Otherwise it
				// is an empty string.
				String currentNotes = issue.getUpdated().after(versions.get(0).getCreatedDate()) ? helper.getText("synapserm.synapse.newversion.message", versions.get(0).getVersionNo()) : "";

				velocityParams.put("currentNotes", currentNotes);

				// Formatted in the COMPLETE style in the logged-in user's zone and locale.
				velocityParams.put("currentVersionDate", dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE).format(date));
			}

			List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager().getChangeHistories(issue);

			log.debug("changeHistories : " + changeHistories);

			if (changeHistories != null && changeHistories.size() > 0) {
				// The last element of the change-history list is taken as the most recent change,
				// and its author is used as the current author.
				log.debug("I am in current author set : " + changeHistories.get(changeHistories.size() - 1).getAuthorObject().getDisplayName());

				velocityParams.put("currentAuthor", changeHistories.get(changeHistories.size() - 1).getAuthorObject().getDisplayName());
			} else {
				// An issue with no change history falls back to its reporter as the current
				// author.
				velocityParams.put("currentAuthor", issue.getReporter().getDisplayName());
			}

			// loggedUser is only set when someone is logged in, so anonymous views render without
			// it.
			if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() != null) {
				velocityParams.put("loggedUser", ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getDisplayName());
			}
		} catch (InvalidDataException e) {
			// The exception is only logged, not rethrown, so rendering still goes ahead below.
			log.debug(e.getMessage(), e);
		}

		String html = vm.getEncodedBody("", VERSION_PANEL_TEMPLATE, null, velocityParams);

		log.debug("Get Version Html - html : " + html);

		return html;
	}

	@Override
	public Date getTimePerformed() {
		return null;
	}

	@Override
	public boolean isDisplayActionAllTab() {
		return false;
	}
}
