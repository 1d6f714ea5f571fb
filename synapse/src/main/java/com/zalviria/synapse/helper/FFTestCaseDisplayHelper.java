package com.zalviria.synapse.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.Issue;

import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Renders the result of the free-form test case search as an HTML table: one row a test case, with
 * a check box holding the issue id (the ids picked are sent on as tcIssueIds to add the test cases
 * to suites), the key linked to the issue, the summary with the search text marked, and the
 * status.
 */
public class FFTestCaseDisplayHelper {

	public String getDisplayHtml(Collection<? extends Issue> issues, String searchText, String projectKey) {
		String baseUrl = StringUtils.defaultString(ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"aui ff-testcase-results\" data-project-key=\"").append(escape(projectKey)).append("\">");
		html.append("<tbody>");
		for (Issue issue : issues) {
			if (issue == null) {
				continue;
			}
			html.append("<tr data-issue-id=\"").append(issue.getId()).append("\">");
			html.append("<td><input type=\"checkbox\" class=\"ff-testcase-select\" name=\"tcIssueIds\" value=\"")
					.append(issue.getId()).append("\"/></td>");
			html.append("<td><a class=\"issue-link\" href=\"").append(escape(baseUrl)).append("/browse/")
					.append(escape(issue.getKey())).append("\">").append(escape(issue.getKey())).append("</a></td>");
			html.append("<td class=\"summary\">").append(highlight(issue.getSummary(), searchText)).append("</td>");
			html.append("<td class=\"status\">").append(issue.getStatus() != null ? escape(issue.getStatus().getName()) : "").append("</td>");
			html.append("</tr>");
		}
		html.append("</tbody></table>");
		return html.toString();
	}

	/**
	 * Escapes the text and wraps each case-insensitive occurrence of the search text in a mark.
	 */
	static String highlight(String text, String searchText) {
		if (text == null) {
			return "";
		}
		if (StringUtils.isBlank(searchText)) {
			return escape(text);
		}
		String needle = searchText.trim().toLowerCase(Locale.ROOT);
		String haystack = text.toLowerCase(Locale.ROOT);
		StringBuilder out = new StringBuilder();
		int from = 0;
		int at;
		while (needle.length() > 0 && haystack.length() == text.length() && (at = haystack.indexOf(needle, from)) >= 0) {
			out.append(escape(text.substring(from, at)));
			out.append("<mark>").append(escape(text.substring(at, at + needle.length()))).append("</mark>");
			from = at + needle.length();
		}
		out.append(escape(text.substring(from)));
		return out.toString();
	}

	private static String escape(String value) {
		return value == null ? "" : StringEscapeUtils.escapeHtml4(value);
	}
}
