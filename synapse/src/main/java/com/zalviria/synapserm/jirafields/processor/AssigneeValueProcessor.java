/*
 * Compares the assignee of two issues for a compare view. setJiraFieldValue returns null without
 * touching the issue. The comparison flags a change when exactly one side has an assignee or when
 * the display names differ. It diffs the two display names, using an empty string for a missing
 * assignee, renders the shared compare template, and shows the unassigned label for a missing
 * side.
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

import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class AssigneeValueProcessor implements JiraFieldValueProcessor {

	private static final Logger log = Logger.getLogger(AssigneeValueProcessor.class);

	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {
		// Returns null rather than the issue object.
		return null;
	}

	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue, Issue rightIssue, I18nHelper i18n) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();

		// Three cases set the changed flag: unassigned to assigned, assigned to unassigned, and
		// differing display names. Two unassigned issues stay unchanged.
		if (leftIssue.getAssignee() == null && rightIssue.getAssignee() != null)
			compareJiraFieldBean.setValueChanged(true);
		if (leftIssue.getAssignee() != null && rightIssue.getAssignee() == null)
			compareJiraFieldBean.setValueChanged(true);
		// Only display names are compared, so two different users with the same display name count
		// as unchanged.
		if (leftIssue.getAssignee() != null && rightIssue.getAssignee() != null && !leftIssue.getAssignee().getDisplayName().equals(rightIssue.getAssignee().getDisplayName()))
			compareJiraFieldBean.setValueChanged(true);

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		// A missing assignee is diffed as "", so unassigned versus a named user shows up as a
		// single insertion of the whole name.
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftIssue.getAssignee() == null ? "" : leftIssue.getAssignee().getDisplayName(), rightIssue.getAssignee() == null ? "" : rightIssue.getAssignee().getDisplayName());
		differenceHelper.diff_cleanupSemantic(diffs);

		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// The template is rendered before i18n is added to the map, so this render does not
		// receive it.
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);

		compareJiraFieldBean.setFieldName(i18n.getText("synapserm.jira.field.label.assignee"));

		velocityParams.put("i18n", i18n);

		log.debug("Returning html : " + html);
		// The side views show the localized unassigned label, while the diff above uses an empty
		// string for the same case.
		compareJiraFieldBean.setLeftViewHtml(leftIssue.getAssignee() != null ? leftIssue.getAssignee().getDisplayName() : i18n.getText("synapserm.jira.field.label.unassigned"));
		compareJiraFieldBean.setRightViewHtml(rightIssue.getAssignee() != null ? rightIssue.getAssignee().getDisplayName() : i18n.getText("synapserm.jira.field.label.unassigned"));
		compareJiraFieldBean.setComparedViewHtml(html);
		return compareJiraFieldBean;
	}
}
