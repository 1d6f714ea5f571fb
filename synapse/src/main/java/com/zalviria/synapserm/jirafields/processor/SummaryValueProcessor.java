/*
 * Reads and writes the issue summary. Setting copies the given text onto the issue, and comparing
 * puts both summaries side by side. It flags whether they differ and renders a diff of them
 * through the compare-view Velocity template. The label uses the current user's I18nHelper, while
 * the passed i18n goes to the template.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;
import com.zalviria.synapserm.helper.StringDifferenceHelper.Diff;

import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class SummaryValueProcessor implements JiraFieldValueProcessor {
	private static final Logger log = Logger.getLogger(SummaryValueProcessor.class);

	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {
		// Only null is skipped here. Unlike the status and resolution setters, an empty or blank
		// string is written as the new summary.
		if (valueToSet != null) {
			issueObject.setSummary(valueToSet);
		}
		return issueObject;
	}

	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue, Issue rightIssue, I18nHelper i18n) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(
				ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.summary"));
		compareJiraFieldBean.setLeftViewHtml(leftIssue.getSummary());
		compareJiraFieldBean.setRightViewHtml(rightIssue.getSummary());

		// Both summaries must be non-null here. The comparison is exact, so a difference of case
		// or a trailing space alone sets the flag, e.g. Fix bug against Fix bug followed by a
		// space.
		if (!leftIssue.getSummary().equals(rightIssue.getSummary())) {
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();

		LinkedList<Diff> diffs = differenceHelper.diff_main(leftIssue.getSummary(), rightIssue.getSummary());
		differenceHelper.diff_cleanupSemantic(diffs);

		// send the obtained diff results to the velocity view
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		velocityParams.put("diffs", diffs);
		velocityParams.put("i18n", i18n);

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();

		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);

		log.debug("Returning html : " + html);
		compareJiraFieldBean.setComparedViewHtml(html);
		return compareJiraFieldBean;
	}

}
