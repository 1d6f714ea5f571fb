/*
 * Restores a number custom field as a Double from a change-history entry and renders it for
 * viewing and comparison. setCustomFieldValue logs and hands off to setNumberField. getViewHtml
 * passes the stored Double to a simple-field Velocity template. getComparedBean renders both
 * issues, records whether their HTML differs and builds a semantic diff view. The change result is
 * kept in the instance field fieldChanged, which isFieldChanged returns, so the answer depends on
 * the comparisons already made with this instance.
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

public class FloatCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger.getLogger(FloatCFValueProcessor.class);

	/**
	 * Set to true by getComparedBean when the rendered values differ, and nothing in this class
	 * resets it. Once one comparison on this instance differs, isFieldChanged and every later bean
	 * report a change.
	 */
	private boolean fieldChanged = false;
		

	public MutableIssue setNumberField(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		// A null from-string clears the field. Otherwise the text must parse as a Double: "3.5"
		// becomes 3.5, while non-numeric text makes Double.valueOf throw NumberFormatException.
		if (itemBean.getFromString() == null)
	    	issueObject.setCustomFieldValue(cusfield, null);
	    else
	    	issueObject.setCustomFieldValue(cusfield, Double.valueOf(itemBean.getFromString()));
		
		log.debug("Have set the Number Field Value in the issue object successfully!"+issueObject.getCustomFieldValue(cusfield));
		return issueObject;
	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the value of custom field to the version issue "+itemBean.getFromString());
		return setNumberField(itemBean, cusfield, issueObject);
	}

	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		return fieldChanged;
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
		
		// The flag is only ever raised here, never lowered, and it is judged on the rendered HTML
		// rather than on the Double values.
		if(!leftValue.equals(rightValue))
			fieldChanged = true;
		
		// The bean receives the flag accumulated over this instance's comparisons, not only the
		// result of this call.
		compareJiraFieldBean.setValueChanged(fieldChanged);
		
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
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
		log.debug("About to build the view html from the custom field "+cusfield.getName());
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		 Object value = issue.getCustomFieldValue(cusfield);
		 log.debug("Value of the custom field "+cusfield.getName()+" for the value : "+value);
		 if(value!=null){
			 // The cast assumes a Double, which is what setNumberField stores. The value goes to
			 // the template unformatted, so Velocity's string conversion decides how it looks.
			 Double floatValue = (Double)value;
			 velocityParams.put("value", floatValue);
		 }

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);
		
		log.debug("Returning html : "+html);
		return html;
	}

}
