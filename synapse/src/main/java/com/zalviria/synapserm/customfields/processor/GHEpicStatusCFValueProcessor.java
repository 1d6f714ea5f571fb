/*
 * Restores a select-list style epic status custom field from a change-history entry and renders it
 * for viewing and comparison. setCustomFieldValue finds the field configuration for the issue's
 * project and issue type, loads its options through OptionsManager, and stores the option whose id
 * matches the entry's from value after getStringKeys strips it. getViewHtml shows the stored
 * Option's display value through a simple-field Velocity template. getComparedBean renders both
 * sides, flags a change when the HTML differs, and builds a semantic diff view.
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

public class GHEpicStatusCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger
			.getLogger(GHEpicStatusCFValueProcessor.class);

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Select List Single Choice Value in issue Object "
				+ itemBean.getFrom());
		if (itemBean.getFrom() != null) {
			// The available options depend on project and issue type, so the context is built from
			// the issue being restored.
			IssueContextImpl issueContext = new IssueContextImpl(
					issueObject.getProjectId(), issueObject.getIssueTypeId());
			FieldConfig fieldConfig = cusfield
					.getRelevantConfig(issueContext);
			OptionsManager optionsManager = ComponentAccessor
					.getComponent(OptionsManager.class);
			Options options = optionsManager.getOptions(fieldConfig);
			// When there are no options, or no option id matches, the field keeps whatever value
			// it already had; it is not cleared.
			if (options != null && options.size() > 0) {
				for(Option option : options){
					// getStringKeys strips the outer characters and spaces, so a from value such
					// as "[10001]" matches option id 10001. The stripped key is recomputed on each
					// pass, and if several options matched, the last one set would remain.
					if(String.valueOf(option.getOptionId()).equals(getStringKeys(itemBean.getFrom()))){
					    issueObject.setCustomFieldValue(cusfield,option);
					}
				}
			}
		} else
			issueObject.setCustomFieldValue(cusfield, null);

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

		// Rendered display values are compared, so two different options with the same display
		// text count as unchanged.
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
			 // The cast assumes an Option, which is what setCustomFieldValue stores; only its
			 // display value reaches the template.
			 Option valueMap = (Option)value;
			 velocityParams.put("value", valueMap.getValue());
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
		// Null or blank input yields the empty string, which matches no option id. Otherwise
		// "[10001]" becomes "10001".
		if(rawKeys!=null && rawKeys.trim().length()>0){
			stringKeys=rawKeys.substring(1, rawKeys.length()-1);
			stringKeys=stringKeys.replaceAll(" ", "");
		}
		return stringKeys;
	}

}
