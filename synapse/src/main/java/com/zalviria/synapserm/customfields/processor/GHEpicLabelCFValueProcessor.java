/*
 * Restores an epic label custom field as plain text from a change-history entry and renders it for
 * viewing and comparison. setCustomFieldValue copies the from-string straight into the field, null
 * included. getViewHtml passes the stored String to a simple-field Velocity template.
 * getComparedBean renders both issues, flags a change when the HTML strings differ, and builds a
 * semantic diff through a compare template.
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

public class GHEpicLabelCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger.getLogger(GHEpicLabelCFValueProcessor.class);

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		// No parsing or null check takes place here: the from-string is the label text itself, and
		// a null from-string leaves the field empty.
		issueObject.setCustomFieldValue(cusfield, itemBean.getFromString());
		log.debug("Set custom field value : Epic Label "+issueObject.getCustomFieldValue(cusfield));
		return issueObject;
	}

	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		// Always false; callers see differences through the valueChanged flag on the bean that
		// getComparedBean returns.
		return false;
	}

	public CompareJiraFieldBean getComparedBean(Issue leftIssue,
			Issue rightIssue, CustomField cusfield) {
		CompareJiraFieldBean compareJiraFieldBean=new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());

		String leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		
		String rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);
	
		
		log.debug("leftValue : "+leftValue);
		log.debug("rightValue : "+rightValue);
		
		// Equal HTML leaves valueChanged at the bean's default.
		if(!leftValue.equals(rightValue))
			compareJiraFieldBean.setValueChanged(true);
		
		
		
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		// Difference runs are computed over the rendered HTML, and diff_cleanupSemantic regroups
		// them into readable chunks before they reach the template.
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
        differenceHelper.diff_cleanupSemantic(diffs);      		
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		
		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);
		compareJiraFieldBean.setComparedViewHtml(html);
		
		log.debug("Returning html : "+html);
		return compareJiraFieldBean;
	}

	public String getViewHtml(Issue issue, CustomField cusfield) {
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		 Object value = issue.getCustomFieldValue(cusfield);
		 // The cast is to String, matching what setCustomFieldValue stores. An empty field adds no
		 // value parameter.
		 if(value!=null){
			 velocityParams.put("value", (String)value);
			 log.debug("VelocityParams :" + velocityParams);
		 }

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);
		
		log.debug("Returning html : "+html);
		return html;
	}

}
