/*
 * Restores and compares a multi-line text custom field whose value is a plain string.
 * setCustomFieldValue hands off to setTextFieldMultiLine, which copies the change item's
 * from-string onto the mutable issue. getComparedBean renders both issues through getViewHtml,
 * sets the changed flag when the HTML differs, and renders a cleaned-up diff of the two through
 * the compare template.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class TextAreaCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger
			.getLogger(TextAreaCFValueProcessor.class);

	public MutableIssue setTextFieldMultiLine(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		// The from-string is set without conversion, and only the in-memory issue object changes.
		issueObject.setCustomFieldValue(cusfield, itemBean.getFromString());
		log.debug("Have set the Text Field Multi Line Value in the issue object successfully!");
		return issueObject;
	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		return setTextFieldMultiLine(itemBean, cusfield, issueObject);
	}

	/**
	 * Returns false for any input; the flag that reflects a difference comes from getComparedBean.
	 */
	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		return false;
	}

	public CompareJiraFieldBean getComparedBean(Issue leftIssue,
			Issue rightIssue, CustomField cusfield) {

		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());
		String leftValue, rightValue;

		leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);

		log.debug("leftValue : " + leftValue);
		log.debug("rightValue : " + rightValue);

		// The comparison is on rendered HTML, so any text difference that survives the view
		// template marks the field changed.
		if (!leftValue.equals(rightValue)) {
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();

		// The diff covers the whole rendered HTML, including markup that the view template adds,
		// and the cleanup pass runs on that same list.
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper
				.diff_main(leftValue, rightValue);
		differenceHelper.diff_cleanupSemantic(diffs);

		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();

		velocityParams.put("diffs", diffs);

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("",
				"/templates/compare/fields/compare-view.vm", null,
				velocityParams);
		compareJiraFieldBean.setComparedViewHtml(html);

		log.debug("Returning html : " + html);

		return compareJiraFieldBean;
	}

	public String getViewHtml(Issue issue, CustomField cusfield) {

		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();

		Object value = issue.getCustomFieldValue(cusfield);

		// A non-null value is cast to String and throws ClassCastException for any other type. A
		// null value leaves the value parameter unset.
		if (value != null) {
			velocityParams.put("value", (String) value);
			log.debug("VelocityParams :" + velocityParams);
		}

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("",
				"/templates/view/fields/simple-field-view.vm", null,
				velocityParams);

		log.debug("Returning html : " + html);

		return html;
	}
}
