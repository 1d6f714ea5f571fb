/*
 * Restores and compares a single-choice select-list custom field. setCustomFieldValue hands off to
 * setSelectListSingleChoice, which loads the options configured for the issue's project and issue
 * type. It then sets the option whose id matches the change item's from value once getStringKeys
 * has stripped the brackets and spaces. getComparedBean renders both issues through getViewHtml,
 * marks the field changed when the HTML differs, and renders a diff through the compare template.
 * Components are looked up on every call, so no state is shared between calls.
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

public class SelectCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger
			.getLogger(SelectCFValueProcessor.class);
	public MutableIssue setSelectListSingleChoice(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		// This path reads getFrom, the raw from value, rather than getFromString, because options
		// here are matched by id rather than by display text.
		log.debug("About to set the Select List Single Choice Value in issue Object "
				+ itemBean.getFrom());

		// The option list comes from the field config for this issue's project and issue type.
		IssueContextImpl issueContext = new IssueContextImpl(
				issueObject.getProjectId(), issueObject.getIssueTypeId());
		FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);

		OptionsManager optionsManager = ComponentAccessor
				.getComponent(OptionsManager.class);

		Options options = null;
		options = optionsManager.getOptions(fieldConfig);

		if (options != null && options.size() > 0) {
			for (Option option : options) {
				// The id is compared as a string: a from value of "[10001]" becomes "10001" and
				// matches the option with id 10001. With no match the issue is left unchanged.
				if (String.valueOf(option.getOptionId()).equals(
						getStringKeys(itemBean.getFrom()))) {
					issueObject.setCustomFieldValue(cusfield, option);
				}
			}
		}

		log.debug("Have set the Select List Single Choice Value in the issue object successfully!");
		// Only the in-memory issue object changes, and nothing here stores it.
		return issueObject;

	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		return setSelectListSingleChoice(itemBean, cusfield, issueObject);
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

		// The flag rests on rendered HTML, so it reflects the displayed option text, not option
		// ids.
		if (!leftValue.equals(rightValue)) {
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();

		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper
				.diff_main(leftValue, rightValue);
		// The cleanup works on the same list that the template then receives as diffs.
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

		// The stored value must be an Option, or the cast throws. Its display text, not its id, is
		// what the template shows.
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
	 * Removes the first and last characters and every space: "[10001]" gives "10001" and "[1, 2]"
	 * gives "1,2". Null or whitespace-only input gives an empty string.
	 */
	public String getStringKeys(String rawKeys) {
		if (rawKeys != null && rawKeys.trim().length() > 0) {
			return rawKeys.substring(1, rawKeys.length() - 1).replaceAll(" ", "");
		}
		return "";
	}
}
