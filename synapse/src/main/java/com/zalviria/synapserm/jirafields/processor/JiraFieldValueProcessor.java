/*
 * Contract for per-field processors: write a string value into an issue, and build a comparison
 * bean for one field of two issues using the shared compare-view template path.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;

public interface JiraFieldValueProcessor {

	public static final String COMPARE_VIEW_HTML = "/templates/compare/fields/compare-view.vm";

	public MutableIssue setJiraFieldValue(String valueToSet,Field field,MutableIssue issueObject);

	public CompareJiraFieldBean getCompareJiraFieldBean(Issue fromIssue,Issue toIssue, I18nHelper i18n);

}
