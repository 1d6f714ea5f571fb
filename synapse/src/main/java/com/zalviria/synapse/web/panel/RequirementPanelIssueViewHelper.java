/*
 * Builds the panel's HTML in one pass over the list with a single StringBuilder. The base URL and
 * the edit check are worked out once, before the loop. Each shown requirement then becomes one
 * list item with a browse link, its summary, its status when it has one and, when the panel is
 * editable, an unlink anchor. Every dynamic value is passed through escape, so null values come
 * out as empty text.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.util.PluginUtil;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Renders the requirements linked to a test case as the list shown in the test case's requirement
 * panel. Requirements the user may not view are left out; each row carries an unlink control only
 * when the panel is editable (valid licence and edit permission on the test case).
 */
public class RequirementPanelIssueViewHelper {

	private static final Logger log = Logger.getLogger(RequirementPanelIssueViewHelper.class);
	/**
	 * Used for two checks: view permission on each requirement and edit permission on the test
	 * case.
	 */
	private final PermissionUtil permissionUtil;

	public RequirementPanelIssueViewHelper(PermissionUtil permissionUtil) {
		this.permissionUtil = permissionUtil;
	}

	public String getHtml(List<Issue> requirements, Issue testCase) {
		// defaultString turns a missing base URL into an empty string, so links then become
		// relative, such as "/browse/KEY".
		String baseUrl = StringUtils.defaultString(ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));
		// Short-circuit order matters: a null test case skips the licence and permission calls,
		// and no unlink controls are rendered.
		boolean editable = testCase != null && PluginUtil.hasValidLicense() && permissionUtil.hasEditPermission(testCase);
		StringBuilder html = new StringBuilder();
		// Counts only the rows actually rendered; it feeds the debug log and nothing else.
		int shown = 0;
		html.append("<ul class=\"synapse-requirement-links\" data-testcase-key=\"")
				.append(escape(testCase != null ? testCase.getKey() : null)).append("\">");
		// A null list still yields an empty ul element carrying only the test case key attribute.
		if (requirements != null) {
			for (Issue requirement : requirements) {
				// Null entries and requirements the user cannot view are skipped without being
				// counted.
				if (requirement == null || !permissionUtil.hasViewPermission(requirement)) {
					continue;
				}
				shown++;
				html.append("<li data-issue-key=\"").append(escape(requirement.getKey())).append("\">");
				html.append("<a class=\"issue-link\" href=\"").append(escape(baseUrl)).append("/browse/")
						.append(escape(requirement.getKey())).append("\">").append(escape(requirement.getKey())).append("</a> ");
				html.append("<span class=\"summary\">").append(escape(requirement.getSummary())).append("</span>");
				// Status is optional; without it the row has no status span.
				if (requirement.getStatus() != null) {
					html.append(" <span class=\"status\">").append(escape(requirement.getStatus().getName())).append("</span>");
				}
				if (editable) {
					html.append(" <a href=\"#\" class=\"synapse-unlink-requirement\" data-issue-key=\"")
							.append(escape(requirement.getKey())).append("\">&times;</a>");
				}
				html.append("</li>");
			}
		}
		html.append("</ul>");
		log.debug("Rendered " + shown + " requirement links for " + testCase);
		return html.toString();
	}

	/**
	 * Null becomes an empty string, and anything else gets HTML4 entity escaping, so "A & B"
	 * becomes "A &amp; B". The same call serves both attribute values and element text.
	 */
	private static String escape(String value) {
		return value == null ? "" : StringEscapeUtils.escapeHtml4(value);
	}
}
