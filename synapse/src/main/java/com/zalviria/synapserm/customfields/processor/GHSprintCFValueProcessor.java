/*
 * Restores a sprint custom field on an issue from a history change item, and renders the field so
 * two issues can be compared side by side. setCustomFieldValue reads the change item's raw from
 * value as a sprint id, finds the matching sprints through the sprint manager and stores them as a
 * list on the mutable issue. getViewHtml turns an issue's sprint list into sprint names and
 * renders them with a Velocity template. getComparedBean calls getViewHtml for both issues, diffs
 * the two HTML strings and renders the diff with a second template.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GHSprintCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger.getLogger(GHSprintCFValueProcessor.class);
	
	@Override
	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,CustomField cusfield, MutableIssue issueObject) {
			// A null from value means the field was empty before the change, so the field is
			// cleared rather than set to an empty list.
			if(itemBean.getFrom() != null) {
			List<Sprint> sprints = new ArrayList<Sprint>(); 
			// Scans every sprint known to the sprint manager and keeps each one whose id equals
			// the from value. For example, from "42" gives a list holding the sprint with id 42,
			// or an empty list if no sprint matches. Long.valueOf runs once per sprint and throws
			// NumberFormatException for a from value that is not a decimal number.
			for(Sprint sprint : ComponentAccessor.getOSGiComponentInstanceOfType(SprintManager.class).getAllSprints().getValue()) {
				if(sprint.getId().equals(Long.valueOf(itemBean.getFrom()))) {
					sprints.add(sprint);
				}
			}
			issueObject.setCustomFieldValue(cusfield, sprints);	
			} else {
				issueObject.setCustomFieldValue(cusfield,null);	
			}
			log.debug("Set custom field value : Sprint "+issueObject.getCustomFieldValue(cusfield));
			return issueObject;
	}

	@Override
	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		// Always reports no change; getComparedBean decides whether the field changed by comparing
		// rendered HTML instead.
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
		
		// The flag is only ever set to true here; when both renderings match, the bean keeps its
		// default.
		if (!leftValue.equals(rightValue)) {
			compareJiraFieldBean.setValueChanged(true);
		}
		
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		// The diff runs on the rendered HTML, not on the sprint objects. The semantic cleanup
		// merges small edits into readable chunks before the diffs list goes to the compare
		// template.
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
		
		List<String> sprintNames = new ArrayList<String>();
	
		if (value != null) {
			// Expects the stored value to be an ArrayList of Sprint. When the value is null, the
			// value key is never added, so the template renders without a value.
			ArrayList<Sprint> valueMap = (ArrayList<Sprint>)value;
			for (Sprint valueKey : valueMap) {
				log.debug("valueKey : " + valueKey.getName());
				sprintNames.add(valueKey.getName());
			}

			velocityParams.put("value", sprintNames);
		}
		log.debug("VelocityParams :" + velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/complex-field-view.vm", null, velocityParams);
		log.debug("Returning html : " + html);
		return html;
	}
		
}
