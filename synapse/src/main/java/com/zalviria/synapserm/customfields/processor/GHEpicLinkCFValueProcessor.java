/*
 * Restores an epic-link custom field from a change-history entry by loading the linked issue, and
 * renders it for viewing and comparison. setCustomFieldValue reads the entry's raw from value as
 * an issue id and stores the Issue that the issue manager returns. getViewHtml shows the stored
 * Issue as its key and summary through a simple-field Velocity template. getComparedBean renders
 * both sides, flags a change when the HTML differs, and builds a semantic diff view.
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

public class GHEpicLinkCFValueProcessor implements CustomFieldValueProcessor{

	private static final Logger log = Logger.getLogger(GHEpicLinkCFValueProcessor.class);
	
	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Select List Single Choice Value in issue Object "+itemBean.getFrom());
		// The numeric id is in the from value, not the from-string. For example, "10200" loads
		// issue id 10200, while a null from value clears the link.
		if (itemBean.getFrom() != null){
			// Long.valueOf throws NumberFormatException for non-numeric text. Whatever the issue
			// manager returns for the id is stored as it is.
			Issue epicIssue = ComponentAccessor.getIssueManager().getIssueObject(Long.valueOf(itemBean.getFrom()));
			issueObject.setCustomFieldValue(cusfield, epicIssue);
		}else{
		    issueObject.setCustomFieldValue(cusfield,null);
		}
		
		log.debug("Have set the Select List Single Choice Value in the issue object successfully!");
		return issueObject;
	}
	
	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		return false;
	}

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

		// The view text combines key and summary, so a changed summary on the same epic also
		// counts as a change.
		if (!leftValue.equals(rightValue))
			compareJiraFieldBean.setValueChanged(true);
	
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
			 Issue valueMap = (Issue)value;
			 // The value is rendered as "KEY:summary", for example "PRJ-12:Checkout redesign", so
			 // both parts take part in the comparison and the diff.
			 velocityParams.put("value", valueMap.getKey()+":"+valueMap.getSummary());
			 log.debug("VelocityParams :" + velocityParams);
		 }

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);
		
		log.debug("Returning html : "+html);
		return html;
	}
	
	// Drops the first and last characters and removes all spaces.
	public String getStringKeys(String rawKeys){
		String stringKeys="";
		// Null or blank input returns the empty string. Otherwise "[1, 2]" becomes "1,2". A
		// non-blank single character makes substring(1, 0) throw.
		if(rawKeys!=null && rawKeys.trim().length()>0){
			stringKeys=rawKeys.substring(1, rawKeys.length()-1);
			stringKeys=stringKeys.replaceAll(" ", "");
		}
		return stringKeys;
	}

}
