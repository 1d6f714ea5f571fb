/*
 * Rebuilds a multi-select custom field on an issue from a change-history item, and renders the
 * field's value as HTML for display and side-by-side comparison. setCustomFieldValue hands off to
 * setSelectListMultipleChoice, which parses option ids out of the item's raw "from" value and
 * keeps the matching options from the field's configuration for the issue's project and issue
 * type. getComparedBean renders both issues through getViewHtml, marks the bean changed when the
 * two HTML strings differ, and feeds a diff of them to a compare template. getStringKeys serves
 * both paths, turning a bracketed list string into comma-joined text without spaces.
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class MultiSelectCFValueProcessor implements CustomFieldValueProcessor {

	private final static Logger log = Logger.getLogger(MultiSelectCFValueProcessor.class);

	public MutableIssue setSelectListMultipleChoice(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Select List Multi Choice Value in issue Object " + itemBean);
		List<Option> slmcValue = new ArrayList<Option>();
		// The config, and so the option set, is chosen for the issue's own project and issue type;
		// ids of options outside that context never match.
		IssueContextImpl issueContext = new IssueContextImpl(issueObject.getProjectId(), issueObject.getIssueTypeId());
		FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);

		OptionsManager optionsManager = ComponentAccessor.getComponent(OptionsManager.class);
		Options options = optionsManager.getOptions(fieldConfig);

		// When the context has no options the field is left as it was instead of being cleared.
		if (options != null && options.size() > 0) {

			for (Option option : options) {
				// The tokenizer is rebuilt per option because a StringTokenizer can be read only
				// once. For a "from" of "[10000, 10001]" the tokens are "10000" and "10001"; the
				// result follows the config's option order, not the order in "from", and a
				// non-numeric token makes Long.valueOf throw NumberFormatException.
				StringTokenizer st = new StringTokenizer(getStringKeys(itemBean.getFrom()), ",");
				while (st.hasMoreTokens()){
					if(option.getOptionId().equals(Long.valueOf(st.nextToken()))){
						slmcValue.add(option);
					}
				}
			}
			// If options exist but none match, the field is set to an empty list.
			issueObject.setCustomFieldValue(cusfield, slmcValue);
		}
		log.debug("Have set the Select List Multi Choice Value in the issue object successfully!");
		return issueObject;
	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject){
		return setSelectListMultipleChoice(itemBean, cusfield, issueObject);
	}

	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		return false;
	}

	public CompareJiraFieldBean getComparedBean(Issue leftIssue, Issue rightIssue,CustomField cusfield) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());

		String leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		String rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);

		log.debug("leftValue : "+leftValue);
		log.debug("rightValue : "+rightValue);

		// Change is judged on the rendered HTML, not on the option objects.
		if(!leftValue.equals(rightValue)){
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
		// diff_cleanupSemantic edits the diff list in place; that list is what the compare
		// template receives as "diffs".
		differenceHelper.diff_cleanupSemantic(diffs);

		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		log.debug("VelocityParams :"+velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);

		compareJiraFieldBean.setComparedViewHtml(html);
		log.debug("Returning html : "+html);

		return compareJiraFieldBean;
	}

	public String getViewHtml(Issue issue, CustomField cusfield){

		log.debug("About to build the view html from the custom field "+cusfield.getName());
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		Object value = issue.getCustomFieldValue(cusfield);
		log.debug("Value of the custom field "+cusfield.getName()+" for the value : "+value);
		if(value != null){
			// The stored value is cast to ArrayList, so a value of any other collection type
			// throws ClassCastException.
			ArrayList<Option> valueMap = (ArrayList<Option>)value;
			for (Option valueKey : valueMap) {
				log.debug("valueKey : "+valueKey.getValue());
			}
			// The shown text is each option's toString joined by commas with all spaces removed,
			// including spaces within an option's own text.
			velocityParams.put("value", getStringKeys(valueMap.toString()));

		}
		log.debug("VelocityParams :"+velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// A null field value leaves "value" unset, and the template renders without it.
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);

		log.debug("Returning html : "+html);
		return html;
	}

	// Strips the surrounding brackets of a list's toString() form and removes all spaces
	public String getStringKeys(String rawKeys){
		// Example: "[10000, 10001]" becomes "10000,10001" and "[]" becomes ""; null, empty or
		// all-blank input also gives "".
		if(rawKeys != null && rawKeys.trim().length() > 0){
			return rawKeys.substring(1, rawKeys.length()-1).replaceAll(" ", "");
		} else {
			return "";
		}
	}
}
