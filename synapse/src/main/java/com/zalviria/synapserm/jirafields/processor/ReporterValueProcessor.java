/*
 * Compares the reporters of two issues for a side-by-side view. Each reporter's display name
 * becomes the left or right text, and a flag records whether the names differ. A diff of the two
 * names is rendered to HTML through the shared compare-view Velocity template. Each call builds a
 * fresh bean and diff helper, so nothing is kept between calls.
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
import java.util.Objects;

import org.apache.log4j.Logger;

public class ReporterValueProcessor implements JiraFieldValueProcessor {
	private static final Logger log = Logger.getLogger(ReporterValueProcessor.class);

	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {

		return null;
	}

	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue, Issue rightIssue, I18nHelper i18n) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();

		// The change flag is set when the reporters' display names differ, including when only
		// one issue has a reporter.
		if (!Objects.equals(leftIssue.getReporter() == null ? null : leftIssue.getReporter().getDisplayName(),
				rightIssue.getReporter() == null ? null : rightIssue.getReporter().getDisplayName())) {
			compareJiraFieldBean.setValueChanged(true);
		}


		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();

		// A missing reporter is diffed as an empty string, whereas the flag check above used null
		// for it. So a missing reporter against one whose display name is empty sets the flag yet
		// gives an empty diff.
		LinkedList<Diff> diffs = differenceHelper.diff_main(leftIssue.getReporter() == null ? "" : leftIssue.getReporter().getDisplayName(), 
				rightIssue.getReporter() == null ? "" : rightIssue.getReporter().getDisplayName());
		differenceHelper.diff_cleanupSemantic(diffs);

		// send the obtained diff results to the velocity view
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		// The template receives the diff list after diff_cleanupSemantic has run on it, not the
		// list as diff_main returned it.
		velocityParams.put("diffs", diffs);
		velocityParams.put("i18n", i18n);

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();

		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);

		// The label is read from the passed i18n, whereas the other processors read it from the
		// current user's authentication context.
		compareJiraFieldBean.setFieldName(i18n.getText("synapserm.jira.field.label.reporter"));

		log.debug("Returning html : " + html);
		// The left and right views hold plain display names; only the compared view carries the
		// rendered template HTML.
		compareJiraFieldBean.setLeftViewHtml(leftIssue.getReporter() == null ? "" : leftIssue.getReporter().getDisplayName());
		compareJiraFieldBean.setRightViewHtml(rightIssue.getReporter() == null ? "" : rightIssue.getReporter().getDisplayName());
		compareJiraFieldBean.setComparedViewHtml(html);

		return compareJiraFieldBean;
	}

}
