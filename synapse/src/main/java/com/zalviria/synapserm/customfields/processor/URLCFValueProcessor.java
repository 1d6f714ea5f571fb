/*
 * Restores a URL custom field on an issue from a change-history entry, and renders that field as
 * HTML so two issues can be compared. setCustomFieldValue passes straight to setURL.
 * getComparedBean renders each issue through getViewHtml, marks the bean changed when the two HTML
 * strings differ, and then renders a string diff of those two HTML strings. Both rendering paths
 * fetch Velocity parameters and the Velocity manager from ComponentAccessor on every call.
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

/**
 * This class is responsible for building the html value of URL custom fields
 * and setting their value on an issue.
 */
public class URLCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger
			.getLogger(URLCFValueProcessor.class);
	
	/**
	 * Writes the change item's "from" string, which is the value before the recorded change, into
	 * the field unchanged, so applying an entry puts back the earlier URL. Only the in-memory
	 * issue is modified; nothing here persists it, and the same issue object is returned.
	 */
	public MutableIssue setURL(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		// This is the simple one where there won't be any resolution of id to value
		issueObject.setCustomFieldValue(cusfield, itemBean.getFromString());
		log.debug("Have set the URL Value in the issue object successfully!");
		return issueObject;
	}
	
	@Override
	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		return setURL(itemBean, cusfield, issueObject);
	}

	@Override
	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		// Returns false for every pair of issues; for this field, a difference shows up only
		// through the valueChanged flag that getComparedBean sets.
		return false;
	}

	@Override
	public CompareJiraFieldBean getComparedBean(Issue leftIssue,
			Issue rightIssue, CustomField cusfield) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());
		String leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		String rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);
		log.debug("leftValue : " + leftValue);
		log.debug("rightValue : " + rightValue);
		// The comparison is made on rendered HTML, not on raw field values. The flag is only ever
		// set to true here; when both sides are equal, it keeps whatever default the bean has.
		if(!leftValue.equals(rightValue)) {
			compareJiraFieldBean.setValueChanged(true);
		}
		// Do the string diff and render it as the compared view
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
	    // The diff list is cleaned in place and then handed to the compare template under the key
	    // "diffs".
	    differenceHelper.diff_cleanupSemantic(diffs);
	    
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// The template path is given in full, with an empty template directory and no base URL.
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);
		compareJiraFieldBean.setComparedViewHtml(html);
		log.debug("Returning html : " + html);
		return compareJiraFieldBean;
	}

	@Override
	public String getViewHtml(Issue issue, CustomField cusfield) {
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		Object value = issue.getCustomFieldValue(cusfield);
		// When the field is empty, no "value" key is added and the template renders without it. A
		// set value is cast to String, so the field must hold a String.
		if(value!=null) {
			velocityParams.put("value", (String)value);
			log.debug("VelocityParams :" + velocityParams);
		}
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);
		log.debug("Returning html : " + html);
		return html;
	}

}
