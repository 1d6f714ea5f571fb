/*
 * Restores and compares a read-only text custom field whose value is held as a plain string.
 * setCustomFieldValue hands off to setTextFileReadOnly, which writes the change item's from-string
 * straight onto the mutable issue with no option lookup. getComparedBean renders both issues
 * through getViewHtml, marks the field changed when the rendered HTML differs, and builds a diff
 * view of the two HTML strings with the compare template.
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

public class ReadOnlyFieldCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger
			.getLogger(ReadOnlyFieldCFValueProcessor.class);
	public MutableIssue setTextFileReadOnly(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		// The from-string is the field's text before the recorded change. It is set exactly as
		// given, and only the in-memory issue changes.
		issueObject.setCustomFieldValue(cusfield, itemBean.getFromString());
		log.debug("Have set the Text File (Read Only) in the issue object successfully!");
		return issueObject;
	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		return setTextFileReadOnly(itemBean, cusfield, issueObject);
	}

	/**
	 * Returns false for any pair of issues; the change flag that reflects a real difference is set
	 * in getComparedBean.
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

		// Equality is tested on the rendered HTML, not on the raw field values.
		if (!leftValue.equals(rightValue)) {
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();

		// The diff runs over the rendered HTML text, and the semantic cleanup is applied to this
		// same list before it goes to the template as diffs.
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
		log.debug("About to build the view html from the custom field "
				+ cusfield.getName());
		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();

		Object value = issue.getCustomFieldValue(cusfield);
		log.debug("Value of the custom field " + cusfield.getName()
				+ " for the value : " + value);

		// The stored value is cast to String, so a field holding any other type throws
		// ClassCastException. A null value leaves the value parameter unset for the template.
		if (value != null) {
			String valueMap = (String) value;
			velocityParams.put("value", valueMap);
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
