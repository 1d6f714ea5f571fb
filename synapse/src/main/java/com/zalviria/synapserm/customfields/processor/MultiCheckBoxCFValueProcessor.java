/*
 * Restores a multi-checkbox custom field from a history change item, and renders its options for
 * comparing two issues. setCustomFieldValue delegates to setCheckboxes, which reads the option
 * list configured for the issue's project and issue type. It then splits the change item's display
 * string on commas and keeps each option whose value equals a token. getViewHtml passes the stored
 * option list to a complex-field template. getComparedBean renders both issues, flags a difference
 * when the HTML strings differ and renders a diff of them with the compare template.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class MultiCheckBoxCFValueProcessor implements CustomFieldValueProcessor {
	
	private static final Logger log = Logger.getLogger(MultiCheckBoxCFValueProcessor.class);
	
	public MutableIssue setCheckboxes(ChangeItemBean itemBean,CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the checkbox value in issue Object "+itemBean.getFromString());
		if(itemBean.getFromString() != null) {
			// The field configuration depends on project and issue type, so the issue must already
			// carry both before this runs; the options come from that configuration.
			IssueContextImpl issueContext = new IssueContextImpl(issueObject.getProjectId(), issueObject.getIssueTypeId());
			FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);
			Options options = ComponentAccessor.getComponent(OptionsManager.class).getOptions(fieldConfig);
	        List<Option> cbValue = new ArrayList<Option>();
	        // Tokens are split on commas only and are not trimmed. "Red,Blue" gives Red and Blue,
	        // but "Red, Blue" gives " Blue", which matches only an option whose value has that
	        // leading space.
	        StringTokenizer st = new StringTokenizer(itemBean.getFromString(),",");
	         
	        // With no configured options the loop is skipped, and the field is set to an empty
	        // list, not null.
	        if(options != null && options.size()>0){
	        	String chkValue;
		        while(st.hasMoreTokens()){	
					chkValue = st.nextToken();
					log.debug("chkValue : " + chkValue);
		        	// Options are added in token order, and a token repeated in the string adds
		        	// the same option again. A token that matches no option is dropped without any
		        	// error.
		        	for(Iterator<Option> iOptions = options.iterator(); iOptions.hasNext();){
						Option option = iOptions.next();
						log.debug("option : " + option.getValue());
						if(option.getValue().equals(chkValue)){
							cbValue.add(option);
						}
					}
				}
	        }
	        
	        issueObject.setCustomFieldValue(cusfield, cbValue);	
		} else {
				// A null display string means no boxes were checked before the change, so the
				// field is cleared.
				issueObject.setCustomFieldValue(cusfield,null);	
		}
		log.debug("Have set the Check box Value in the issue object successfully!");
		return issueObject;
	}
		
	@Override
	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,CustomField cusfield, MutableIssue issueObject) {
			return setCheckboxes(itemBean, cusfield,issueObject);
	}

	@Override
	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		// Always false; getComparedBean does the change detection from rendered HTML.
		return false;
	}
	
	@Override
	public CompareJiraFieldBean getComparedBean(Issue leftIssue, Issue rightIssue,CustomField cusfield) {
		
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());
		
		String leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		String rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);
		
		log.debug("leftValue : " + leftValue);
		log.debug("rightValue : " + rightValue);
		
		// The flag is only ever set to true; equal renderings leave the bean's default.
		if (!leftValue.equals(rightValue)) {
			compareJiraFieldBean.setValueChanged(true);
		}
		
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		// Diffs the two HTML strings character by character. Semantic cleanup groups the edits
		// before the list is handed to the template as diffs.
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
		differenceHelper.diff_cleanupSemantic(diffs);
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		log.debug("VelocityParams :" + velocityParams);
		
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);
		compareJiraFieldBean.setComparedViewHtml(html);
		
		log.debug("Returning html : " + html);
		
		return compareJiraFieldBean;
	}

	@Override
	public String getViewHtml(Issue issue, CustomField cusfield) {

		log.debug("About to build the view html from the custom field "+ cusfield.getName());
		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();
		Object value = issue.getCustomFieldValue(cusfield);
		
		log.debug("Value of the custom field " +cusfield.getName() + " for the value : " + value);
	
		if (value != null) {
			// Expects an ArrayList of Option. The loop only logs each value, and the option list
			// itself, not a list of names, goes to the template as value. With a null value the
			// key is absent.
			ArrayList<Option> valueMap = (ArrayList<Option>)value;

			for (Iterator<Option> iValueMap = valueMap.iterator(); iValueMap.hasNext();) {
				Option valueKey = iValueMap.next();
				log.debug("valueKey : " + valueKey.getValue());
			}
			velocityParams.put("value", valueMap);
		}
		log.debug("VelocityParams :" + velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/complex-field-view.vm", null, velocityParams);
		log.debug("Returning html : " + html);
		return html;
	}
		
}
