/*
 * Restores and compares a radio-button custom field on Jira issues. setCustomFieldValue hands off
 * to setRadioButtons, which loads the options configured for the issue's project and issue type
 * and sets the one whose display text equals the change item's from-string. getComparedBean
 * renders each issue through getViewHtml, flags a change when the two HTML strings differ, and
 * renders a diff of them through the compare template. Jira components are fetched through
 * ComponentAccessor on every call, so the class keeps no state beyond its logger.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class RadioButtonsCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger
			.getLogger(RadioButtonsCFValueProcessor.class);
	
	public MutableIssue setRadioButtons(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Radio button value in issue Object "
				+ itemBean.getFromString());

		// The field config depends on project and issue type, so the options searched are the ones
		// in effect for this issue's context.
		IssueContextImpl issueContext = new IssueContextImpl(
				issueObject.getProjectId(), issueObject.getIssueTypeId());
		FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);

		OptionsManager optionsManager = ComponentAccessor
				.getComponent(OptionsManager.class);

		Options options = null;
		options = optionsManager.getOptions(fieldConfig);

		// Options are matched on display text, not id, and the loop does not stop at a match, so
		// if two options share the text the last one is set. With no match the issue's value is
		// left as it was.
		if (options != null && options.size() > 0) {
			for (Option option : options) {
				if (option.getValue().equals(itemBean.getFromString())) {
					issueObject.setCustomFieldValue(cusfield, option);
				}
			}
		}

		log.debug("Have set the Radio button Value in the issue object successfully!");
		// Only the in-memory issue object is changed, and nothing in this method stores it.
		return issueObject;

	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		return setRadioButtons(itemBean, cusfield, issueObject);
	}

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

		// The test is on rendered HTML rather than on the raw option, so two values that render
		// the same count as unchanged.
		if (!leftValue.equals(rightValue)) {
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();

		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper
				.diff_main(leftValue, rightValue);
		// The semantic cleanup runs on the same list that is then passed to the compare template
		// as diffs.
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

		// With a null value the value parameter is never put, so the template renders without it.
		// A non-null value must be an Option, or the cast throws ClassCastException.
		if (value != null) {
			Option valueMap = (Option) value;
			velocityParams.put("value", valueMap.getValue());
			log.debug("VelocityParams :" + velocityParams);
		}

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("",
				"/templates/view/fields/simple-field-view.vm", null,
				velocityParams);
		log.debug("Returning html : " + html);

		return html;
	}
	
	/**
	 * Drops the first and last characters and every space, so "[10100, 10101]" gives
	 * "10100,10101". Null or whitespace-only input gives an empty string.
	 */
	public String getStringKeys(String rawKeys) {
		if (rawKeys != null && rawKeys.trim().length() > 0) {
			return rawKeys.substring(1, rawKeys.length() - 1).replaceAll(" ", "");
		}
		return "";
	}

}
